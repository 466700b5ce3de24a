import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** J9: "quit" on the title menu ends the MIDlet, and the emulator started with --quit ends with it. */
public class QuitTest {
	@Test
	public void j9QuitOnTheTitleMenuEndsTheMidlet() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process phone = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				QuitTest.class.getName()).inheritIO().start();
		assertTrue("the MIDlet ended", phone.waitFor(90, TimeUnit.SECONDS));
		assertEquals(0, phone.exitValue());
	}

	/** The phone: title menu, UP to the last row, Fire; exits 3 if the MIDlet is still running 20 s later. */
	public static void main(String[] args) {
		Phone.title("--quit");
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.sleep(20000);
		System.exit(3);
	}
}
