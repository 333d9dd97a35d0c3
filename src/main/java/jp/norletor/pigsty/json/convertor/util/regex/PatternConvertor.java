/*
 * Turns a value into a regex Pattern: null gives null, an existing Pattern is returned unchanged,
 * and anything else is turned into a string with PropertyUtil.toString and compiled.
 */
package jp.norletor.pigsty.json.convertor.util.regex;

import java.util.regex.Pattern;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * {@link Pattern}のコンバーター
 */
public class PatternConvertor implements IConvertor<Pattern> {
    /**
     * INSTANCE
     */
    public static final PatternConvertor INSTANCE = new PatternConvertor();

    @Override
    public Pattern convert(final Configration conf, final Object obj, final Class<?>... destClasses) throws Exception {
        final Pattern pattern;
        if (obj == null) {
            pattern = null;
        } else if (obj instanceof Pattern) {
            pattern = (Pattern) obj;
        } else {
            Pattern p = null;
            // Any failure, such as a PatternSyntaxException for an invalid expression, is
            // swallowed and yields null, so null can mean either no input or an uncompilable
            // pattern.
            try {
                p = Pattern.compile(PropertyUtil.toString(obj));
            } catch (final Exception e) {
                p = null;
            }
            pattern = p;
        }
        return pattern;
    }
}
