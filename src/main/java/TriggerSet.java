import java.io.DataInputStream;
import java.io.IOException;

/**
 * One trigger set: kinds with their args and states with their args.
 */
public final class TriggerSet {
    /**
     * Arg counts are indexed by value - 1. Kinds 1..6 use argLengthsA and states 1..10 use
     * argLengthsB. Any other value throws while loading.
     */
    public static final byte[] argLengthsA = { 0, 1, 1, 1, 5, 2 };
    public static final byte[] argLengthsB = { 8, 4, 2, 2, 10, 2, 1, 3, 5, 2 };
    public byte[] kinds;
    public byte[][] kindArgs;
    public byte[] states;
    public byte[][] stateArgs;

    public TriggerSet() {
    }

    /**
     * Keeps the given arrays without copying them.
     */
    public TriggerSet(byte[] kinds, byte[][] kindArgs, byte[] states, byte[][] stateArgs) {
        this.kinds = kinds;
        this.kindArgs = kindArgs;
        this.states = states;
        this.stateArgs = stateArgs;
    }

    /**
     * True when every state is -1, and also when there are no states.
     */
    public final boolean allStopped() {
        for (int i = 0; i < this.states.length; ++i)
            if (this.states[i] != -1)
                return false;
        return true;
    }

    /**
     * Text format: a set count, then per set a kind count, kind lines, a state count and state
     * lines. Each line is "x,value,args..." and the first field is not read. Values must fit a
     * byte.
     */
    static public TriggerSet[] loadTriggers(String trgPath) throws IOException {
        DataInputStream inputS = new DataInputStream("".getClass().getResourceAsStream(trgPath));
    // Variables
    String[] stringA = null;
    int i = 0;
    int len = Integer.parseInt(BattleCanvas.readLine(inputS));
    int kindCount = 0, stateCount = 0;
    byte tempKind = 0, tempState = 0;
    TriggerSet[] resultCache = new TriggerSet[len];
    // End. Loading Code starts Here
        for (int j = 0; j < len; ++j) {
            resultCache[j] = new TriggerSet();
            kindCount = Integer.parseInt(BattleCanvas.readLine(inputS));    
        resultCache[j].kinds = new byte[kindCount];
        resultCache[j].kindArgs = new byte[kindCount][];
        for (int k = 0; k < kindCount; ++k) {
            stringA = BattleCanvas.splitString(BattleCanvas.readLine(inputS), ',');
            tempKind = Byte.parseByte(stringA[1]);
            resultCache[j].kinds[k] = tempKind;
            resultCache[j].kindArgs[k] = new byte[argLengthsA[tempKind - 1]];
            for (i = 0; i < resultCache[j].kindArgs[k].length; ++i)
                resultCache[j].kindArgs[k][i] = Byte.parseByte(stringA[i + 2]);
        }
        stateCount = Integer.parseInt(BattleCanvas.readLine(inputS));
        resultCache[j].states = new byte[stateCount];
        resultCache[j].stateArgs = new byte[stateCount][];
        for (int k = 0; k < stateCount; ++k) {
            stringA = BattleCanvas.splitString(BattleCanvas.readLine(inputS), ',');
            tempState = Byte.parseByte(stringA[1]);
            resultCache[j].states[k] = tempState;
            resultCache[j].stateArgs[k] = new byte[TriggerSet.argLengthsB[tempState - 1]];
            for (i = 0; i < resultCache[j].stateArgs[k].length; ++i)
                resultCache[j].stateArgs[k][i] = Byte.parseByte(stringA[i + 2]);
        }
    }
    inputS.close();
    return resultCache;
    }
}
