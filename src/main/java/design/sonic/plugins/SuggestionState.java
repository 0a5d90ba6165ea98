/*
 * Lists two states: ready for new suggestions, or holding off until new text is entered.
 */
package design.sonic.plugins;

enum SuggestionState {
    READY_FOR_NEW_SUGGESTIONS,
    NOT_TAKING_NEW_SUGGESTIONS_UNTIL_NEW_TEXT_IS_ENTERED,
}
