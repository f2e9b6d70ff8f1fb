package com.jalvilin.kissone.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringRegxTest {

    @Test
    public void accountsArePhoneNumbersOrEmailsAndPasswordsHave6To20Characters() {
        assertTrue(StringRegx.checkPhone("13812345678"));
        assertFalse(StringRegx.checkPhone("1381234567"));
        assertFalse(StringRegx.checkPhone("23812345678"));
        assertFalse(StringRegx.checkPhone("mia@example.com"));

        assertTrue(StringRegx.checkEmail("mia.li@example.com"));
        assertFalse(StringRegx.checkEmail("mia@example"));
        assertFalse(StringRegx.checkEmail("13812345678"));

        assertTrue(StringRegx.isPassword("abc123"));
        assertTrue(StringRegx.isPassword("abcdefghij0123456789"));
        assertFalse(StringRegx.isPassword("abc12"));
        assertFalse(StringRegx.isPassword("abcdefghij01234567890"));
    }
}
