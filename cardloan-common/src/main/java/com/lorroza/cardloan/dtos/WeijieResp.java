package com.lorroza.cardloan.dtos;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * WeiJie's reply form, also used to answer WeiJie's pushes.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WeijieResp {
    private int status;
    private String message;
    private JsonNode body;

    public static WeijieResp buildSuccess() {
        return new WeijieResp(200, "成功", null);
    }
}
