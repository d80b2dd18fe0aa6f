/*
 * Renders a changed file as numbered snippets around its changes. showDiff diffs the two line
 * lists with java-diff-utils and turns each delta into an inclusive line range in the revised
 * text. It merges ranges close enough that their context would meet, then prints each merged range
 * with CONTEXT_SIZE lines on either side.
 */
package com.taldenex.devspore.tools.util;

import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DiffUtils {

    /**
     * Lines of context shown before and after each change; the merge gap is twice this value, so
     * neighbouring snippets never repeat a line.
     */
    public static final int CONTEXT_SIZE = 4;

    public static String showDiff(List<String> originalLines, List<String> revisedLines) {
        StringBuilder snippet = new StringBuilder();

        // 计算差异
        Patch<String> patch = com.github.difflib.DiffUtils.diff(originalLines, revisedLines);

        // 提取变更范围（基于新文件的行号）
        List<int[]> changeRanges = new ArrayList<>();
        for (AbstractDelta<String> delta : patch.getDeltas()) {
            if (delta.getType() == DeltaType.DELETE) {
                // 删除操作在新文件中对应单个位置
                Chunk<String> revisedChunk = delta.getTarget();
                // A deletion has no lines in the revised text, so it marks the line now standing
                // where the removed lines were. At the end of the file this can be one past the
                // last line, which the clamp below absorbs.
                int start = revisedChunk.getPosition();
                int end = start;  // 删除操作没有新增内容，结束位置等于开始位置
                changeRanges.add(new int[]{start, end});
                continue;
            }

            // 对于插入和修改，使用新文件的位置
            if (delta.getType() == DeltaType.INSERT || delta.getType() == DeltaType.CHANGE) {
                Chunk<String> revisedChunk = delta.getTarget();
                int start = revisedChunk.getPosition();
                int end = start + revisedChunk.getLines().size() - 1;
                changeRanges.add(new int[]{start, end});
            }
        }

        // 合并相距较近的变更范围
        List<int[]> mergedRanges = mergeIntervals(changeRanges, CONTEXT_SIZE * 2);

        // 生成带上下文的代码片段
        for (int[] range : mergedRanges) {
            int contextStart = Math.max(0, range[0] - CONTEXT_SIZE);
            int contextEnd = Math.min(revisedLines.size() - 1, range[1] + CONTEXT_SIZE);

            // 添加代码片段
            for (int i = contextStart; i <= contextEnd; i++) {
                // Each line is printed with its 1-based number padded to six columns. Snippets
                // follow one another without a separator, and a diff with no changes yields an
                // empty string.
                snippet.append(String.format("%6d -> %s\n", i + 1, revisedLines.get(i)));
            }
        }

        return snippet.toString();
    }

    /**
     * 合并重叠的变更范围
     * @param intervals 变更范围列表
     * @param gap 合并阈值（间距不超过此值的范围会被合并）
     * @return 合并后的范围列表
     */
    private static List<int[]> mergeIntervals(List<int[]> intervals, int gap) {
        // Sorts the given list in place; merged ranges are built as new arrays, so the input
        // arrays themselves stay unchanged.
        if (intervals.isEmpty()) {
            return intervals;
        }

        intervals.sort(Comparator.comparingInt(a -> a[0]));

        List<int[]> merged = new ArrayList<>();
        int[] current = intervals.get(0);

        for (int i = 1; i < intervals.size(); i++) {
            int[] next = intervals.get(i);
            if (next[0] <= current[1] + gap + 1) {
                current = new int[]{current[0], Math.max(current[1], next[1])};
            } else {
                merged.add(current);
                current = next;
            }
        }

        merged.add(current);
        return merged;
    }
}
