package taobe.tec.jcc;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

/**
 * Stand-in for the JCC traditional/simplified Chinese converter; opencc4j does the conversion.
 */
public class JChineseConvertor {

    private static final JChineseConvertor instance = new JChineseConvertor();

    /**
     * Never throws IOException here, despite the declared clause.
     */
    public static JChineseConvertor getInstance() throws IOException {
        return instance;
    }

    public String t2s(String text) {
        return ZhConverterUtil.toSimple(text);
    }

    public String s2t(String text) {
        return ZhConverterUtil.toTraditional(text);
    }
}
