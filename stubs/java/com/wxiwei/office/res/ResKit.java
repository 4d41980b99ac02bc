/*
 * Stand-in for the document engine's string table (a document engine, not served by any
 * registry): the texts of the find messages.
 */
package com.wxiwei.office.res;

import java.util.HashMap;
import java.util.Map;

public class ResKit {
    public static final ResKit kit = new ResKit();
    public final Map<String, String> strings = new HashMap<>();

    public ResKit() {
        strings.put("DIALOG_FIND_NOT_FOUND", "未找到要查找的内容");
        strings.put("DIALOG_FIND_TO_BEGIN", "已查找到文档开头");
        strings.put("DIALOG_FIND_TO_END", "已查找到文档结尾");
    }

    public static ResKit instance() {
        return kit;
    }

    public String getLocalString(String key) {
        String text = strings.get(key);
        return text == null ? key : text;
    }
}
