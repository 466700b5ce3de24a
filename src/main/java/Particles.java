/**
 * The effect that BattleEngine.updateEnemy starts for bosses 8 and 9 in close chase, through
 * GameCanvas.particles. Nothing in the sources keeps or draws it, so both calls do nothing.
 */
public final class Particles {
	void spawn() {
	}

	void update() {
	}
}
