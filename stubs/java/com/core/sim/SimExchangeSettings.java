package com.core.sim;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Stand-in support: points the in-memory exchange at the file of the setting exchange.file. */
@Component
public class SimExchangeSettings {
    public SimExchangeSettings(@Value("${exchange.file:stubs/exchange.properties}") String file) {
        SimExchange.setFile(file);
    }
}
