/**
 * Plain holder with package-visible fields for a decode pass; only grid starts as a new State, and
 * every other reference stays null until something assigns it.
 */
public final class DecodeContext {
    Decoder reader;
    Encoder encoder;
    Matrix3x3 inputTable;
    Matrix3x3 outputTable;
    Vector2 firstStage;
    Vector2 secondStage;
    State grid = new State();

    DecodeContext() {}
}
