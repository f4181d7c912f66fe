package com.portal;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AccountTest extends PortalTest {

    @Test
    void guardedPathWithoutTokenAnswersLoginLost() throws Exception {
        JSONObject answer = post("/api/user/info", null);
        assertEquals(401, answer.getIntValue("code"));
    }

    @Test
    void registerAndLogIn() throws Exception {
        String token = newUser(newPhone());
        assertEquals(200, post("/api/user/info", token).getIntValue("code"));
    }
}
