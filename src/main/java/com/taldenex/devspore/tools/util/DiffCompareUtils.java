/*
 * Finds where a multi-line SEARCH block sits in a file by anchoring on those block lines that
 * occur in the file, allowing the matched region to contain extra lines. blockAnchorFallbackMatch
 * converts a character offset into a starting line. It walks the block forward to find its last
 * anchor in order, walks it backward to find its first, and turns that line span back into
 * character offsets. Offsets assume each line is followed by exactly one newline character.
 */
package com.taldenex.devspore.tools.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DiffCompareUtils {

    public static int[] blockAnchorFallbackMatch(Map<String, List<Integer>> targetContentMap, List<String> originalLines, String searchContent, int startIndex) {
        List<String> searchLines = Arrays.asList(searchContent.split("\n"));

        // 条件1：SEARCH块至少包含3行
        if (searchLines.size() < 3) {
            return null;
        }

        // 去除末尾的空行
        if (!searchLines.isEmpty() && searchLines.get(searchLines.size() - 1).isEmpty()) {
            searchLines = searchLines.subList(0, searchLines.size() - 1);
        }
        // 将字符偏移量 startIndex 换算为起始行号
        int startLineNum = 0;
        for (int currentIndex = 0; currentIndex < startIndex && startLineNum < originalLines.size(); startLineNum++) {
            currentIndex += originalLines.get(startLineNum).length() + 1;
        }
        // Starting one line above lets the first anchor land on startLineNum itself; each later
        // anchor must lie below the previous one, and lines with no later occurrence leave the end
        // where it was.
        int endLineNum = startLineNum - 1;
        for (int i = 0; i < searchLines.size(); i++) {
            String line = searchLines.get(i).trim();
            if (!targetContentMap.containsKey(line)) {
                continue;
            }
            int nowNum = getFirstLineNumAfterStartLineNum(targetContentMap, line, endLineNum + 1);
            if (nowNum != -1) {
                endLineNum = nowNum;
            }
        }

        int firstLineNum = endLineNum;
        // Treats endLineNum as the last SEARCH line's place and moves the start upward to each
        // earlier anchor's nearest occurrence above the current start.
        for (int i = searchLines.size() - 2; i >= 0; i--) {
            String line = searchLines.get(i).trim();
            if (!targetContentMap.containsKey(line)) {
                continue;
            }

            int nowNum = getFirstLineNumBeforeEndLineNum(targetContentMap, line, firstLineNum - 1);
            if (nowNum != -1) {
                firstLineNum = nowNum;
            }
        }

        //条件2：匹配行号必须满足：起始行号<=第一个匹配的行，最后一个匹配行<原始内容总行数目，且匹配范围的行数不少于SEARCH块行数
        if (firstLineNum < startLineNum || endLineNum >= originalLines.size() || ((endLineNum - firstLineNum) + 1) < searchLines.size()) {
            return null;
        }
        int matchStartIndex = 0;
        for (int k = 0; k < firstLineNum; k++) {
            matchStartIndex += originalLines.get(k).length() + 1;
        }
        int matchEndIndex = matchStartIndex;
        for (int k = 0; k < (endLineNum - firstLineNum) + 1; k++) {
            matchEndIndex += originalLines.get(firstLineNum + k).length() + 1;
        }

        return new int[]{matchStartIndex, matchEndIndex};

    }

    /**
     * Returns the first listed line number at or after startLineNum, or -1; with an ascending list
     * that is the nearest occurrence at or below it. Any failure during the scan is rethrown as a
     * RuntimeException quoting the line.
     */
    private static int getFirstLineNumAfterStartLineNum(Map<String, List<Integer>> originalContentMap, String line, int startLineNum) {
        int firstLineNum = -1;
        try {
                if (!originalContentMap.containsKey(line)) {
                    return firstLineNum;
                }
                List<Integer> lineNumList = originalContentMap.get(line);
                for (int i = 0; i < lineNumList.size(); i++) {
                    if (lineNumList.get(i) < startLineNum) {
                        continue;
                    }
                    firstLineNum = lineNumList.get(i);
                    break;
                }
        } catch (Exception e) {
            throw new RuntimeException(String.format("The SEARCH line:\n%s\n...does not match anything in the file.\n Err: %s", line, e.getMessage()), e);
        }
        return firstLineNum;
    }

    /**
     * Scans the list from its end and returns the last line number not above endLineNum, or -1.
     */
    private static int getFirstLineNumBeforeEndLineNum(Map<String, List<Integer>> originalContentMap, String line, int endLineNum) {
        int firstLineNum = -1;
        try {
            if (!originalContentMap.containsKey(line)) {
                return firstLineNum;
            }
            List<Integer> lineNumList = originalContentMap.get(line);
            for (int i = lineNumList.size() - 1; i >= 0; i--) {
                if (lineNumList.get(i) > endLineNum) {
                    continue;
                }
                firstLineNum = lineNumList.get(i);
                break;
            }
        } catch (Exception e) {
            throw new RuntimeException(String.format("The SEARCH line:\n%s\n...does not match anything in the file.\n Err: %s", line, e.getMessage()), e);
        }
        return firstLineNum;
    }

}
