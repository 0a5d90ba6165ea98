/*
 * Holds one key to press as the values that DevToolsPage.dispatchKeyEvent takes: key value, key
 * code, modifiers and optional text. Text is null unless the third constructor sets it, and
 * modifiers are zero unless the second constructor sets them.
 */
package design.sonic.plugins;

public class KeySpec {

    private int keyCode;

    private int modifiers;

    private String text;

    private String key;

    public KeySpec(String key, int keyCode) {
        this.key = key;
        this.text = null;
        this.modifiers = 0;
        this.keyCode = keyCode;
    }

    public KeySpec(String key, int keyCode, int modifiers) {
        this.key = key;
        this.text = null;
        this.modifiers = modifiers;
        this.keyCode = keyCode;
    }

    public KeySpec(String key, int keyCode, String text) {
        this.key = key;
        this.text = text;
        this.modifiers = 0;
        this.keyCode = keyCode;
    }

    public String getKey() {
        return this.key;
    }

    public int getModifiers() {
        return this.modifiers;
    }

    public String getText() {
        return this.text;
    }

    public int getKeyCode() {
        return this.keyCode;
    }
}
