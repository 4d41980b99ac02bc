/*
 * Joins BASE_URL, a page path and query values by plain string concatenation; the values are not
 * URL-encoded, so a caller passes them ready to go into a query.
 */
package app.net;

/**
 * Builds the school server's addresses. BASE_URL is the same address as R.string.Url.
 */
public final class ApiUrls {
    public static final String BASE_URL = "http://127.0.0.1:8765/";

    public static String buildLoginUrl(String stuNo, String password) {
        return BASE_URL + "swebmb/ajax/ChkStuLogin_PG.aspx?stu_no=" + stuNo + "&psd=" + password;
    }

    // The student's home page; ActivityMain tells it from other pages by "stumain".
    public static String buildStudentUrl(String stuNo) {
        return BASE_URL + "swebmb/stumain.aspx?stu_no=" + stuNo;
    }

    /**
     * The query values go in the order stu_no, cls_no, cai_no, type, cur_id;
     * buildDataTimesCountUrl builds on this address.
     */
    public static String buildDataTimesUrl(String stuNo, String clsNo, String caiNo, String type, String curId) {
        return BASE_URL + "SWEBMB/ajax/ChkCaiDataTimes_PG.aspx?stu_no=" + stuNo + "&cls_no=" + clsNo
                + "&cai_no=" + caiNo + "&type=" + type + "&cur_id=" + curId;
    }

    /**
     * Appends times after cur_id, e.g. a count of 5 ends the address with "&times=5".
     */
    public static String buildDataTimesCountUrl(String stuNo, String clsNo, String caiNo, int count, String type, String curId) {
        return buildDataTimesUrl(stuNo, clsNo, caiNo, type, curId) + "&times=" + count;
    }

    /**
     * The position is written as a decimal location value, e.g. 120 gives "&location=120".
     */
    public static String buildStudyLocationUrl(String stuNo, String caiNo, String clsNo, int position, String type, String curId) {
        return BASE_URL + "SWEBMB/ajax/ChkCaiStudyLocation_PG.aspx?stu_no=" + stuNo + "&cai_no=" + caiNo
                + "&cls_no=" + clsNo + "&location=" + position + "&type=" + type + "&cur_id=" + curId;
    }
}
