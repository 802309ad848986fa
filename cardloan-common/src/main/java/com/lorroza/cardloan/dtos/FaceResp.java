package com.lorroza.cardloan.dtos;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The reply this service gives Face: code 200 on success, an error code otherwise.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FaceResp {
    private int code;
    private String msg;
    private Object data;

    public static FaceResp buildSuccess() {
        return new FaceResp(200, "成功", null);
    }
}
