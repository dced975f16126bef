package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One tutorial screen read from the assets: its texts and what its two buttons do. An action is
 * "TEST_ALERT", "SKIP" or "SHOW_SCREEN:n", n being the screen to show next.
 */
public class TutorialEntity implements Serializable {
    @SerializedName("title")
    public String title;

    @SerializedName("text")
    public String text;

    @SerializedName("primary_button")
    public String primaryButton;

    @SerializedName("secondary_button")
    public String secondaryButton;

    @SerializedName("primary_action")
    public String primaryAction;

    @SerializedName("secondary_action")
    public String secondaryAction;

    public TutorialAction getPrimaryAction() {
        return TutorialAction.parse(primaryAction);
    }

    public TutorialAction getSecondaryAction() {
        return TutorialAction.parse(secondaryAction);
    }

    /**
     * SHOW_SCREEN keeps the screen number of the action parsed last.
     */
    public enum TutorialAction {
        TEST_ALERT, SHOW_SCREEN, SKIP;

        private int screenNum;

        public int getScreenNum() {
            return screenNum;
        }

        static TutorialAction parse(String value) {
            if (value == null) {
                return SKIP;
            }
            String[] parts = value.split(":");
            if (SHOW_SCREEN.name().equals(parts[0])) {
                SHOW_SCREEN.screenNum = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
                return SHOW_SCREEN;
            }
            return TEST_ALERT.name().equals(parts[0]) ? TEST_ALERT : SKIP;
        }
    }
}
