/**
 * History entry pairing a screen id with the selection index that goBack restores.
 */
final class SavedState {

    public byte screenId;
    public int scrollPos;

    public SavedState(byte scrn, int pos) {
        this.screenId = scrn;
        this.scrollPos = pos;
    }
}
