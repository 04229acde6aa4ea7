import java.io.DataInputStream;
import java.io.IOException;

/**
 * One trigger set: conditions with their args and actions with their args.
 */
public final class TriggerSet {
    /**
     * Arg counts are indexed by value - 1. Conditions 1..6 use conditionArgLengths and actions
     * 1..10 use actionArgLengths. Any other value throws while loading.
     */
    public static final byte[] conditionArgLengths = { 0, 1, 1, 1, 5, 2 };
    public static final byte[] actionArgLengths = { 8, 4, 2, 2, 10, 2, 1, 3, 5, 2 };
    public byte[] conditions;
    public byte[][] conditionArgs;
    public byte[] actions;
    public byte[][] actionArgs;

    public TriggerSet() {
    }

    /**
     * Keeps the given arrays without copying them.
     */
    public TriggerSet(byte[] conditions, byte[][] conditionArgs, byte[] actions, byte[][] actionArgs) {
        this.conditions = conditions;
        this.conditionArgs = conditionArgs;
        this.actions = actions;
        this.actionArgs = actionArgs;
    }

    /**
     * True when every action is -1 (done), and also when there are no actions.
     */
    public final boolean allDone() {
        for (int i = 0; i < this.actions.length; ++i)
            if (this.actions[i] != -1)
                return false;
        return true;
    }

    /**
     * Text format: a set count, then per set a condition count, condition lines, an action count
     * and action lines. Each line is "x,value,args..." and the first field is not read. Values
     * must fit a byte.
     */
    static public TriggerSet[] loadTriggers(String trgPath) throws IOException {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(trgPath));
        String[] fields = null;
        int i = 0;
        int len = Integer.parseInt(BattleCanvas.readLine(in));
        int conditionCount = 0, actionCount = 0;
        byte condition = 0, action = 0;
        TriggerSet[] sets = new TriggerSet[len];
        for (int j = 0; j < len; ++j) {
            sets[j] = new TriggerSet();
            conditionCount = Integer.parseInt(BattleCanvas.readLine(in));
            sets[j].conditions = new byte[conditionCount];
            sets[j].conditionArgs = new byte[conditionCount][];
            for (int k = 0; k < conditionCount; ++k) {
                fields = BattleCanvas.splitString(BattleCanvas.readLine(in), ',');
                condition = Byte.parseByte(fields[1]);
                sets[j].conditions[k] = condition;
                sets[j].conditionArgs[k] = new byte[conditionArgLengths[condition - 1]];
                for (i = 0; i < sets[j].conditionArgs[k].length; ++i)
                    sets[j].conditionArgs[k][i] = Byte.parseByte(fields[i + 2]);
            }
            actionCount = Integer.parseInt(BattleCanvas.readLine(in));
            sets[j].actions = new byte[actionCount];
            sets[j].actionArgs = new byte[actionCount][];
            for (int k = 0; k < actionCount; ++k) {
                fields = BattleCanvas.splitString(BattleCanvas.readLine(in), ',');
                action = Byte.parseByte(fields[1]);
                sets[j].actions[k] = action;
                sets[j].actionArgs[k] = new byte[actionArgLengths[action - 1]];
                for (i = 0; i < sets[j].actionArgs[k].length; ++i)
                    sets[j].actionArgs[k][i] = Byte.parseByte(fields[i + 2]);
            }
        }
        in.close();
        return sets;
    }
}
