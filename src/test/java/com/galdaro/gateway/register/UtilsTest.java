/*
 * Pins the codes Utils.inputValidCheck returns. Both fields empty gives 1. A rejected user name
 * gives 2, even when the password is empty, so the name is checked first. An empty password alone
 * gives 3, and a password with a space or non-ASCII characters gives 4.
 */
package com.galdaro.gateway.register;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void inputValidCheckGivesTheCodesTheSignInScreensShow() {
        // 0 goes on to the user service; 1-4 are the toasts of LoginActivity and RegisteDialog.
        assertEquals(0, Utils.inputValidCheck("user2024", "p@ss-W0rd"));
        assertEquals(1, Utils.inputValidCheck("", ""));
        assertEquals(2, Utils.inputValidCheck("user1", "secret"));
        assertEquals(2, Utils.inputValidCheck("user_2024", "secret"));
        // This name has 21 characters: 10 letters, 10 digits and one more letter.
        assertEquals(2, Utils.inputValidCheck("abcdefghij1234567890x", "secret"));
        assertEquals(2, Utils.inputValidCheck("用户2024abc", ""));
        assertEquals(3, Utils.inputValidCheck("user2024", ""));
        assertEquals(4, Utils.inputValidCheck("user2024", "pass word"));
        assertEquals(4, Utils.inputValidCheck("user2024", "密码123"));
    }
}
