/*
 * Keeps a health value and mirrors every change into a PlayerInfo. damage reads the shot's damage,
 * removes what health can absorb, passes the returned amount back to the shot through useDamage,
 * and then notifies the HealthOwner.
 */
package game.elements;

import game.PlayerInfo;

public class HealthInfo implements HealthElement {

    private float health = 0;
    private final HealthOwner healthOwner;
    private final PlayerInfo playerInfo;

    // ---------------------------------------------------------------------------------------------
    public HealthInfo(HealthOwner healthOwner, PlayerInfo playerInfo) {
        this.healthOwner = healthOwner;
        this.playerInfo = playerInfo;
        // Starts at 100 through setHealth, so PlayerInfo is in sync from construction on.
        resetHealth();
    }

    // ---------------------------------------------------------------------------------------------
    public float getHealth() {
        return health;
    }

    // ---------------------------------------------------------------------------------------------
    public void setHealth(float health) {
        this.health = health;
        playerInfo.setHealth(health);
    }

    // ---------------------------------------------------------------------------------------------
    public void resetHealth() {
        setHealth(100f);
    }

    // ---------------------------------------------------------------------------------------------
    public float removeHealth(float value) {
        // Returns value unchanged when health exceeds it: 80 and 50 leave 30 and return 50.
        // Otherwise it returns the part beyond health: 30 and 50 leave 0 and return 20.
        if (health > value) {
            health -= value;
        } else {
            value -= health;
            health = 0;
        }
        setHealth(health);
        return value;
    }

    // ---------------------------------------------------------------------------------------------
    public boolean isDead() {
        // An exact comparison works here because removeHealth clamps health to 0 once the damage
        // reaches or passes it.
        return health == 0;
    }

    // ---------------------------------------------------------------------------------------------
    public void damage(DamageElement shot) {
        float value = shot.getDamage();
        value = removeHealth(value);
        shot.useDamage(value);
        healthOwner.healthDamaged(shot);
    }
}
