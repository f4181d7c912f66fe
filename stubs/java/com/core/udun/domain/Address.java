// Stand-in for the U-Dun deposit gateway SDK's deposit address record (no gateway is reachable here).
package com.core.udun.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Address {

    private String address;
}
