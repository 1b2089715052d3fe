/*
 * Server paths relative to getBaseUrl, which already ends with "/", so none of them starts with a
 * slash. As interface fields they are implicitly public, static and final.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface NetPathManager {
    //登陆
    String PATH_LOGIN = "apiuser/v1/independent/user/login";
    //注册
    String PATH_REGISTER = "apiuser/v1/independent/user/registerUser";
    String PATH_REPORT_DATA = "apitool/v1/mxcms/engine/reportedData/IndependentReportInfo";
    //获取随机用户名称
    String PATH_GET_RANDOM_USER = "apiuser/v1/independent/user/getLoginNameRandomNew";
    //用户实名认证
    String PATH_USER_CERTIFICATION = "apiuser/v1/independent/user/certificationUser";
    //获取年龄
    String PATH_QUERY_AGE = "apiuser/v1/independent/user/findUserAgeByUid";
    //获取节假日
    String PATH_GET_HOLIDAY = "apiuser/v1/independent/user/getTodayIsHoliday";
    //用bilibili渠道登陆
    String PATH_LOGIN_BILIBILI = "apiuser/v1/independent/user/bilibiliLogin";
}
