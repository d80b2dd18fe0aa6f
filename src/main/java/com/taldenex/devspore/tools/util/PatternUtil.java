/*
 * Translates a glob into an anchored regular expression matched against slash-separated paths. *
 * and ? stay within one path segment, ** crosses segments, and every regex metacharacter is
 * escaped so it matches itself.
 */
package com.taldenex.devspore.tools.util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;

public class PatternUtil {

    @NotNull
    public static Pattern globToPattern(@NotNull String glob) {
        StringBuilder regex = new StringBuilder();
        regex.append('^');

        int i = 0;

        while (i < glob.length()) {
            char c = glob.charAt(i);

            switch (c) {
                case '*':
                    if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                        i += 2;
                        // Extra stars after ** are absorbed, so *** behaves like **.
                        while (i < glob.length() && glob.charAt(i) == '*') {
                            i++;
                        }
                        // "**/" also covers no folder at all
                        if (i < glob.length() && glob.charAt(i) == '/') {
                            regex.append("(?:.*/)?");
                            i++;
                        } else {
                            regex.append(".*");
                        }
                    } else {
                        regex.append("[^/]*");
                        i++;
                    }
                    break;

                case '?':
                    regex.append("[^/]");
                    i++;
                    break;

                case '/':
                    regex.append('/');
                    i++;
                    break;

                // 转义特殊正则字符
                case '.':
                case '+':
                case '^':
                case '$':
                case '\\':
                case '(':
                case ')':
                case '{':
                case '}':
                case '|':
                case '[':
                case ']':
                    regex.append('\\').append(c);
                    i++;
                    break;

                // 其他字符按字面值匹配自身
                default:
                    regex.append(c);
                    i++;
                    break;
            }
        }

        regex.append('$');

        try {
            return Pattern.compile(regex.toString());
        } catch (PatternSyntaxException e) {
            // On a syntax error the returned pattern matches only the empty string.
            return Pattern.compile("^\\z");
        }
    }

}
