package unnamed;

/**
 * Balance tables. Actor implements this interface to read them unqualified. Columns that nothing
 * reads hold 0.
 */
public interface Tuning {
    /**
     * One row a stage: [0] body anim for selectAnim or -1, [1] head anim base, [2] head delay, [3]
     * player max health, [4] player max energy, [6] player attack base.
     */
    int[][] stageTable = {
                {-1, 0, 0, 100, 100, 0, 8}
            };

    /**
     * One row a level: [5] the level's target row in achievementTable, [9] its difficulty
     * percentage.
     */
    int[][] levelStats = {
                {0, 0, 0, 0, 0, 8, 0, 0, 0, 20},
                {0, 0, 0, 0, 0, 11, 0, 0, 0, 25}
            };

    /**
     * One row an enemy kind: [3] damage bonus, [4] critical threshold 0..99.
     */
    int[][] enemyStats = {
                {0, 0, 0, 2, 9}
            };

    /**
     * Attack, double jump, dash, slide follow-up, charged attack, split.
     */
    int[] energyCost = {5, 10, 10, 5, 20, 30};

    /**
     * One row a pickup anim: items 0..6, then specials 14..17.
     */
    int[][] achievementTable = {
                {0}, {1}, {2}, {3}, {4}, {5}, {6}, {14}, {15}, {16}, {17}
            };
}
