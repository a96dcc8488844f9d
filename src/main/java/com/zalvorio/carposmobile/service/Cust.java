/*
 * Holds one record that Gson decodes from a JSON object whose keys match the SerializedName
 * values. Lombok's @Data supplies the accessors, equals, hashCode and toString, and Serializable
 * lets the whole record be passed as one value.
 */
package com.zalvorio.carposmobile.service;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

/**
 * Lombok builds accessor names from the field names as written, for example getSVC_SEQ and
 * setSVC_SEQ.
 */
@Data
public class Cust implements Serializable {
    /**
     * Every field is a String, so numeric- or date-looking values such as CUR_MILEG or CAR_DT
     * reach callers unparsed and must be converted there; a missing JSON key leaves its field
     * null.
     */
    @SerializedName("SVC_SEQ") private String SVC_SEQ;
    @SerializedName("CAR_SEQ") private String CAR_SEQ;
    @SerializedName("CAR_NUM") private String CAR_NUM;
    @SerializedName("VIN_NUM") private String VIN_NUM;
    @SerializedName("MDL_NM") private String MDL_NM;
    @SerializedName("CAR_LVL") private String CAR_LVL;
    @SerializedName("PWR_SYS") private String PWR_SYS;
    @SerializedName("TRNSM") private String TRNSM;
    @SerializedName("CAR_YEAR") private String CAR_YEAR;
    @SerializedName("CAR_CC") private String CAR_CC;
    @SerializedName("CAR_FORM") private String CAR_FORM;
    @SerializedName("SAFETY") private String SAFETY;
    @SerializedName("CUR_MILEG") private String CUR_MILEG;
    @SerializedName("DAY_MILEG") private String DAY_MILEG;
    @SerializedName("CAR_COLOR") private String CAR_COLOR;
    @SerializedName("CUST_NM") private String CUST_NM;
    @SerializedName("CUST_TEL1") private String CUST_TEL1;
    @SerializedName("CUST_TEL2") private String CUST_TEL2;
    @SerializedName("CUST_EMAIL") private String CUST_EMAIL;
    @SerializedName("ADDR_ZIP") private String ADDR_ZIP;
    @SerializedName("ADDR") private String ADDR;
    @SerializedName("ADDR_DTL") private String ADDR_DTL;
    @SerializedName("TCRDI_PRICE") private String TCRDI_PRICE;
    @SerializedName("CAR_DT") private String CAR_DT;
    @SerializedName("TITLE") private String TITLE;
    @SerializedName("INP_DT") private String INP_DT;
    @SerializedName("SVC_DT") private String SVC_DT;
    @SerializedName("RELSE_DT") private String RELSE_DT;
}
