/*
 * Returns a user-facing message for a key, in the language named by the mutable `language` field.
 * Four in-memory tables hold the same keys for simplified Chinese, traditional Chinese, English
 * and Korean. `getString` picks a table on every call and passes it to `lookup`, which turns a
 * missing key into an empty string instead of null. Changing `language` takes effect on the next
 * `getString` call, with no reload step.
 */
package com.lanvilia.alone.util

object Localizer {
    /**
     * Read afresh by every `getString` call, so callers may set it at any time. English is
     * selected by the code "zh-EN", not "en"; any string not listed in `getString` falls back to
     * the simplified Chinese table.
     */
    var language = "zh-CN" //zh-CN : 简体中文, zh-TW : 繁體中文, zh-EN : 英文, ko : 韩文
    /**
     * Simplified Chinese table, and also the fallback table for unrecognised language codes.
     */
    private val zhCnMessages =
        hashMapOf(
        "KEY_OF_LOGIN_FAIL" to "登录失败",
        "KEY_OF_GET_PLAYER_ID_FAIL" to "获取玩家ID失败",
        "KEY_OF_LOGIN_REFUSE" to "登录被拒绝",
        "KEY_OF_NO_AD_CACHE" to "暂无广告缓存,请稍后再试",
        "KEY_OF_PAY_CANCEL" to "支付取消",
        "KEY_OF_PAY_FAIL" to "支付失败",

        "KEY_OF_CONNECT_GOOGLE_FAIL" to "连接谷歌服务器失败",
        "KEY_OF_FAIL" to "失败",
        "KEY_OF_GET_ORDER_FAIL" to "下单失败",
        "KEY_OF_USER_ID_NULL" to "用户id为空",
        "KEY_OF_ORDER_ID_NULL" to "订单号为空",
        "KEY_OF_CALL_PAY_FAIL" to "支付调起失败",
        "KEY_OF_NOT_GET_GOOD_DATA" to "未获取到商品信息",
        "KEY_OF_PAY_SUCCESS" to "支付成功",
        "KEY_OF_SEND_GOOD_FAIL" to "发货失败",
        "KEY_OF_OPEN_AND_RETRY" to "请打开重试～",
        "KEY_OF_GOOD_LIST_NULL" to "商品列表为空",
        "KEY_OF_QUERY_GOOD_FAIL" to "查询商品失败",
        "KEY_OF_BUY_MORE" to "请勿频繁购买",
        "KEY_OF_HAD_BUY_CURRENT_GOOD" to "当前商品已购买",
        "KEY_OF_HAD_SKIP_AD" to "已为您跳过广告",
        "KEY_OF_CLICK_EXIT" to "再按一次退出程序",
        "KEY_OF_CLICK_SURE" to "确定",
        "KEY_OF_CLICK_FEEDBACK" to "感谢反馈"

        )

    /**
     * Traditional Chinese table, selected when `language` is "zh-TW".
     */
    private val zhTwMessages =
        hashMapOf(
            "KEY_OF_LOGIN_FAIL" to "登錄失敗",
            "KEY_OF_GET_PLAYER_ID_FAIL" to "獲取玩家ID失敗",
            "KEY_OF_LOGIN_REFUSE" to "登錄被拒絕",
            "KEY_OF_NO_AD_CACHE" to "暫無廣告緩存，請稍後再試",
            "KEY_OF_PAY_CANCEL" to "支付取消",
            "KEY_OF_PAY_FAIL" to "支付失敗",
            "KEY_OF_CONNECT_GOOGLE_FAIL" to "連接谷歌服務器失敗",
            "KEY_OF_FAIL" to "失敗",
            "KEY_OF_GET_ORDER_FAIL" to "下單失敗",
            "KEY_OF_USER_ID_NULL" to "用戶id為空",
            "KEY_OF_ORDER_ID_NULL" to "訂單號為空",
            "KEY_OF_CALL_PAY_FAIL" to "支付調起失敗",
            "KEY_OF_NOT_GET_GOOD_DATA" to "未獲取到商品信息",
            "KEY_OF_PAY_SUCCESS" to "支付成功",
            "KEY_OF_SEND_GOOD_FAIL" to "發貨失敗",
            "KEY_OF_OPEN_AND_RETRY" to "請打開重試～",
            "KEY_OF_GOOD_LIST_NULL" to "商品列表為空",
            "KEY_OF_QUERY_GOOD_FAIL" to "商品查詢失敗",
            "KEY_OF_BUY_MORE" to "不要重複購買",
            "KEY_OF_HAD_BUY_CURRENT_GOOD" to "當前商品已購買",
            "KEY_OF_HAD_SKIP_AD" to "已為您跳過廣告",
            "KEY_OF_CLICK_EXIT" to "再按一次退出程序",
            "KEY_OF_CLICK_SURE" to "確定",
            "KEY_OF_CLICK_FEEDBACK" to "感謝反饋"
        )

    /**
     * Never returns null: a key that is absent from the given table yields "". For example,
     * looking up "KEY_OF_UNKNOWN" gives "" in every language, so callers must treat an empty
     * result as "no message". The `?: ""` only guards the nullable map lookup type, since every
     * stored value is a non-null literal.
     */
    private fun lookup(key: String, map: HashMap<String, String>): String {
        return if (!map.containsKey(key)){
            ""
        } else {
            return map[key] ?: ""
        }
    }

    /**
     * Korean table, selected when `language` is exactly "ko".
     */
    private val koMessages =
        hashMapOf(
            "KEY_OF_LOGIN_FAIL" to "로그인 실패",
            "KEY_OF_GET_PLAYER_ID_FAIL" to "플레이어 ID 가져오기 실패",
            "KEY_OF_LOGIN_REFUSE" to "로그인 거부",
            "KEY_OF_NO_AD_CACHE" to "광고 캐시가 아직 없습니다. 나중에 다시 시도하십시오",
            "KEY_OF_PAY_CANCEL" to "지불 취소",
            "KEY_OF_PAY_FAIL" to "지불 실패",
            "KEY_OF_CONNECT_GOOGLE_FAIL" to "Google 서버 연결 실패",
            "KEY_OF_FAIL" to "실패",
            "KEY_OF_GET_ORDER_FAIL" to "주문 실패",
            "KEY_OF_USER_ID_NULL" to "User id가 NULL",
            "KEY_OF_ORDER_ID_NULL" to "주문 번호가 비어 있음",
            "KEY_OF_CALL_PAY_FAIL" to "지불 조정 실패",
            "KEY_OF_NOT_GET_GOOD_DATA" to "상품 정보를 가져오지 못했습니다.",
            "KEY_OF_PAY_SUCCESS" to "지급 성공",
            "KEY_OF_SEND_GOOD_FAIL" to "출하 실패",
            "KEY_OF_OPEN_AND_RETRY" to "열어서 다시 시도하십시오~",
            "KEY_OF_GOOD_LIST_NULL" to "품목 목록이 비어 있음",
            "KEY_OF_QUERY_GOOD_FAIL" to "상품 질의 실패",
            "KEY_OF_BUY_MORE" to "자주 구입하지 마십시오",
            "KEY_OF_HAD_BUY_CURRENT_GOOD" to "현재 구매",
            "KEY_OF_HAD_SKIP_AD" to "광고를 건너뛰었습니다.",
            "KEY_OF_CLICK_EXIT" to "프로그램을 종료하려면 다시 누르십시오",
            "KEY_OF_CLICK_SURE" to "확인",
            "KEY_OF_CLICK_FEEDBACK" to "피드백 감사"

        )

    /**
     * English table, reached through the "zh-EN" code.
     */
    private val enMessages =
        hashMapOf(
            "KEY_OF_LOGIN_FAIL" to "Login Failed",
            "KEY_OF_GET_PLAYER_ID_FAIL" to "Failed to get player ID",
            "KEY_OF_LOGIN_REFUSE" to "Login is rejected",
            "KEY_OF_NO_AD_CACHE" to "No ad cache, please try again later",
            "KEY_OF_PAY_CANCEL" to "Payment Cancellation",
            "KEY_OF_PAY_FAIL" to "Payment failed",
            "KEY_OF_CONNECT_GOOGLE_FAIL" to "Failed to connect to Google servers",
            "KEY_OF_FAIL" to "Failed",
            "KEY_OF_GET_ORDER_FAIL" to "Failed to place an order",
            "KEY_OF_USER_ID_NULL" to "User ID is empty",
            "KEY_OF_ORDER_ID_NULL" to "Order number is empty",
            "KEY_OF_CALL_PAY_FAIL" to "Failed to set up payment",
            "KEY_OF_NOT_GET_GOOD_DATA" to "Product information not available",
            "KEY_OF_PAY_SUCCESS" to "Payment successful",
            "KEY_OF_SEND_GOOD_FAIL" to "Failed to ship",
            "KEY_OF_OPEN_AND_RETRY" to "Please try again～",
            "KEY_OF_GOOD_LIST_NULL" to "Product list is empty",
            "KEY_OF_QUERY_GOOD_FAIL" to "Product search failed",
            "KEY_OF_BUY_MORE" to "Please do not buy too often",
            "KEY_OF_HAD_BUY_CURRENT_GOOD" to "Current product has been purchased",
            "KEY_OF_HAD_SKIP_AD" to "Ad have been skipped for you",
            "KEY_OF_CLICK_EXIT" to "Press again to exit the program",
            "KEY_OF_CLICK_SURE" to "sure",
            "KEY_OF_CLICK_FEEDBACK" to "Thanks for the feedback"
        )

    /**
     * Picks the table from `language`, then asks `lookup` for `id`. For example, with `language` =
     * "ko", `getString("KEY_OF_CLICK_SURE")` returns the Korean entry. With `language` = "fr", the
     * same call returns the simplified Chinese entry. An unknown `id` returns "" whatever the
     * language.
     */
    fun getString(id: String): String {
        // The empty default is always overwritten, because the `when` below has an `else` branch.
        var result = ""
        when (language) {
            "zh-CN" -> {
                result = lookup(id, zhCnMessages)
            }
            "zh-TW" -> {
                result = lookup(id, zhTwMessages)
            }
            "zh-EN" -> {
                // English is reached only through this code; a plain "en" lands in the `else`
                // branch.
                result = lookup(id, enMessages)
            }
            "ko" -> {
                result = lookup(id, koMessages)
            }
            // Unknown languages fall back to simplified Chinese
            else -> {
                result = lookup(id, zhCnMessages)
            }
        }

        return result
    }
}
