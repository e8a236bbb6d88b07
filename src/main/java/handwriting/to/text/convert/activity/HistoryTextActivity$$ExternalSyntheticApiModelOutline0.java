package handwriting.to.text.convert.activity;

/**
 * Empty final class with no members or behavior of its own.
 */
public final class HistoryTextActivity$$ExternalSyntheticApiModelOutline0 {
}
