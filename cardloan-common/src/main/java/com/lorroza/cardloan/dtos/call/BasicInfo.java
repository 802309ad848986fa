/*
 * Holds only string fields; Lombok @Data builds accessors from the snake_case names, such as
 * getCell_phone.
 */
package com.lorroza.cardloan.dtos.call;

import lombok.Data;

@Data
public class BasicInfo {
    private String cell_phone;
    private String id_card;
    private String reg_time;
    private String real_name;
    private String phone_attribution;
    private String update_time;
}
