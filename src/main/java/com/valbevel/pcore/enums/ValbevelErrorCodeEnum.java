/*
 * Catalogue of error codes, each a six-digit string paired with an English message and grouped by
 * its leading digit. get turns a code string back into its constant and returns _000000 when
 * nothing matches, so lookups never return null.
 */
package com.valbevel.pcore.enums;

public enum ValbevelErrorCodeEnum {

    //Info: 1xxxxx
    _000000("",""),
    _100400("100400", "Information Missing"),
    _100401("100401", "Unauthorized"),
    _100403("100403", "Invalid voucher"),
    _100404("100404", "Page not found"),
    _100500("100500", "Error"),
    _100501("100501", "Unable to connect database"),
    _100502("100502", "Database error"),
    _100601("100601", "Form submit error"),
    _100701("100701", "Internet Error"),
    _100999("100999", "Unknown error"),
	/**
	 * 1010xx codes cover member and car input checks. Most fields have a "required" and a "format
	 * incorrect" code with consecutive numbers, such as 101070 and 101071.
	 */
	_101005("101005","Member doesn't exist"),
    _101006("101006","Member exists already"),
    _101013("101013","CarBrand required"),
    
    _101039("101039","Car Plate Number is required"),
    _101040("101040","Car Plate number doesn't exist"),
    _101041("101041","Car Plate number have a reservation now"),
    _101042("101042","Car does not exist"),
    _101043("101043","Brand and model required"),
    _101044("101044","Default Car format incorrect"),
    _101060("101060","This Car Plate ID already in use"),
    _101070("101070","member ID required"),
    _101071("101071","member ID format incorrect"),
    _101072("101072","touch free required"),
    _101073("101073","touch free format incorrect"),
    _101074("101074","IsCarInDB required"),
    _101075("101075","IsCarInDB format incorrect"),
    _101076("101076","CarBrand format incorrect"),
    _101077("101077","CarModel required"),
    _101078("101078","CarModel format incorrect"),
    _101079("101079","DefaultCar required"),
    _101080("101080","operaton required"),
    _101081("101081","operation format incorrect"),
    
    /**
     * 1020xx codes cover the DataVer field and a PGS error.
     */
    _102047("102047","DataVer required"),
    _102048("102048","DataVer format incorrect"),
    _102049("102049","PGS error"),
    
    /**
     * 1040xx codes cover reservations, extensions and payment fields, again mostly in required and
     * format-incorrect pairs.
     */
    _104001("104001","Reservation ID required"),
    _104002("104002","Reservation ID doesn't exist"),
    _104003("104003","Reservation ID doesn't consist"),
    _104004("104004","Reservation record already exists"),
    _104005("104005","Parking Bay already reserved"),
    _104006("104006","Reservable parking completedly full now"),
    _104010("104010","Extended Reservation record already exists"),
    _104011("104011","Time for extending reservation is due"),
    _104012("104012", "This reservation has been cancelled."),
    _104013("104013", "Your car in record is too large in size to reserve a parking bay"),
    _104014("104014","PaymentReference required"),
    _104015("104015","PaymentReference format incorrect"),
    _104016("104016","PaymentResult required"),
    _104017("104017","PaymentResult format incorrect"),
    _104018("104018","ExtHours required"),
    _104019("104019","ExtHours format incorrect"),
    
	//Info: 2xxxxx
    _201001("201001", "not exist memberID or no value"),
    _202001("202001","set CPS at wrong CPS state"),
    _202002("202002","carInfo format error"),
    _202003("202003","reserveInfo format error"),
    /* Valbevel invoked at wrong CPS state */
    _202004("202004","invoked at wrong CPS state"),
    /** data initialization failed */
    _203001("203001","data initialization failed"),
    
    //Info: 3xxxxx
    _301001("301001","not found parking spaces"),
    /** LOCAL004 API fail **/
    _301002("301002","LOCAL004 API fail"),
    /** API023 API FAIL **/
    _301003("301003","API023 API fail"),
    /** car search fail , current position and car are different floor **/
    _301004("301004","car search fail , current position and car are different floor");
    
    /**
     * Lookup key for get. It must stay unique among the constants, because the scan in get does
     * not stop at the first match and a later duplicate would win.
     */
    private final String code;
    /**
     * Fixed English text with no localization.
     */
    private final String msg;
    
    ValbevelErrorCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }
    
    /**
     * 錯誤代碼
     */
    public String getCode() {
        return code;
    }
    
    /**
     * 錯誤訊息
     */
    public String getMsg() {
        return msg;
    }
    
    /**
     * 取得錯誤代碼
     */
    public static ValbevelErrorCodeEnum get(String code) {
		// Fallback result when no constant matches the given code.
		ValbevelErrorCodeEnum temp = _000000;
		// Checks every constant; equals is called on the constant's code, so a null argument
		// matches nothing. For example, get("104005") returns _104005 ("Parking Bay already
		// reserved") and get("999999") returns _000000.
		for (ValbevelErrorCodeEnum tempEnum : ValbevelErrorCodeEnum.values()) {
			if (tempEnum.getCode().equals(code)) {
				temp = tempEnum;
			}
		}
		return temp;
	}
    
}
