/*
 * Turns a key name received as a string into Android key events or clipboard actions and leaves
 * delivery to subclasses. handleKeyboardInput routes cmd+c, cmd+v and cmd+a to copy, paste and
 * select-all. Other multi-char names map through a fixed table to a down/up pair, and a single
 * char is typed through the virtual keyboard map. Subclasses override the empty hooks
 * getSelectedText, handleKeyEvent, handlePaste and selectAll; with the defaults, events are
 * dropped and copy finds no selection.
 */
package design.sonic.plugins;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public abstract class KeyboardInputHandler {

    /**
     * Names must match exactly, case included; any other multi-char name without a plus throws in
     * specialKeyToEvents.
     */
    private static final HashMap<String, Integer> SPECIAL_KEY_CODES = new HashMap<String, Integer>() {{
        put("ArrowUp", KeyEvent.KEYCODE_DPAD_UP);
        put("ArrowDown", KeyEvent.KEYCODE_DPAD_DOWN);
        put("ArrowLeft", KeyEvent.KEYCODE_DPAD_LEFT);
        put("ArrowRight", KeyEvent.KEYCODE_DPAD_RIGHT);
        put("Backspace", KeyEvent.KEYCODE_DEL);
        put("Enter", KeyEvent.KEYCODE_ENTER);
        put("Delete", KeyEvent.KEYCODE_FORWARD_DEL);
    }};

    private void copySelection() {
        String selectedText = getSelectedText();
        // With the default getSelectedText, which returns null, the clipboard is left unchanged.
        if (selectedText != null) {
            ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("selected text", selectedText));
        }
    }

    /**
     * Only a one-char string is accepted, so an empty string throws with a count of 0. The map can
     * return several events for one char, including the modifier presses that char needs.
     */
    private KeyEvent[] charToKeyEvents(String key) throws Exception {
        KeyEvent[] keyEvents;

        char[] characters = key.toCharArray();

        if (characters.length == 1) {
            KeyCharacterMap characterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            keyEvents = characterMap.getEvents(characters);
            if (keyEvents == null) {
                throw new Exception("The virtual keyboard can't type " + key);
            }
        } else {
            throw new Exception("Expected 1 character but instead received " + characters.length);
        }

        return keyEvents;
    }

    private KeyEvent[] specialKeyToEvents(String keyName) throws Exception {
        KeyEvent[] keyEvents;

        // Combinations other than the three cmd shortcuts produce no events and no error.
        if (keyName.contains("+")) {
            keyEvents = new KeyEvent[0];
        } else {
            Integer appKeyCode = SPECIAL_KEY_CODES.get(keyName);
            if (appKeyCode != null) {
                keyEvents = new KeyEvent[] {
                        new KeyEvent(KeyEvent.ACTION_DOWN, appKeyCode),
                        new KeyEvent(KeyEvent.ACTION_UP, appKeyCode)
                };
            } else {
                throw new Exception("Expected a special app keycode, but instead received " + keyName);
            }
        }

        return keyEvents;
    }

    protected Context getContext() {
        // Uses the application context of Unity's current activity, which must be set when this
        // runs.
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    protected String getSelectedText() {
        return null;
    }

    protected void handleKeyEvent(KeyEvent key) {}

    public void handleKeyboardInput(String key) throws Exception {
        KeyEvent[] keyEvents;

        switch (key) {
            case "cmd+c":
                copySelection();
                break;
            case "cmd+v":
                paste();
                break;
            case "cmd+a":
                selectAll();
                break;
            default:
                // Length counts UTF-16 units, so a char outside the basic plane has length 2,
                // takes the special-key path and throws there.
                if (key.length() > 1) {
                    keyEvents = specialKeyToEvents(key);
                } else {
                    keyEvents = charToKeyEvents(key);
                }
                for (KeyEvent event : keyEvents) {
                    handleKeyEvent(event);
                }
                break;
        }
    }

    protected void handlePaste(String clipboardText) {}

    protected void paste() {
        Context context = getContext();
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipDescription description = clipboard.getPrimaryClipDescription();

        // The clipboard may be empty
        if (description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null) {
                return;
            }
            // Only the first clip item is read. Its text may be null for non-text items, and then
            // nothing is pasted.
            ClipData.Item clipItem = clip.getItemAt(0);
            CharSequence clipText = clipItem.getText();

            if (clipText != null) {
                handlePaste(clipText.toString());
            }
        }
    }

    protected void selectAll() {}
}
