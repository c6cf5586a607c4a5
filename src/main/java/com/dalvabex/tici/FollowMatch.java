/*
 * Tracks how far a speaker has read through a script by matching recognizer text against a copy of
 * the script with punctuation and spaces removed, and splits the script into sentences. The
 * constructor builds the stripped string, two index maps between the original and stripped
 * strings, and the sentence list; it is the only code here that fills them. The one changing value
 * is normPos, the stripped index just past the last matched text. update moves normPos forward or
 * back, and reset or seek set it directly. Callers turn that position into an original index with
 * origIndexOf for display, or into a sentence with sentenceIndex or sentenceAt.
 */
package com.dalvabex.tici;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 跟读位置匹配。
 *
 * 位置跟踪：当前锚点 normPos；每次拿识别文本末尾最多 24 字，在锚点附近（往回 60、往前 80 字）找最优对齐位置，
 * 精确子串优先，否则按 Dice 相似度取最高分；明显后跳且不够确定时忽略，保持原地。
 *
 * 分句：按句末"。！？；!?;\n…"切句，连续的句末符号归入同一句。
 *
 * 下标双世界：原串含标点空格/norm 只留有效汉字字母数字。句末/显示用原串下标，匹配用 norm。
 */
public final class FollowMatch {
    private static final String PAUSE = "。！？；!?;\n…";
    private static final int FWD = 80;    // 从锚点往前最多扫这么多字

    /** 句子：text 原串句文本（去首尾空白）；origStart/End 原串下标；normStart/End norm 下标 */
    public static final class Sent {
        public final String text; public final int origStart, origEnd, normStart, normEnd;
        Sent(String t, int os, int oe, int ns, int ne) { text = t; origStart = os; origEnd = oe; normStart = ns; normEnd = ne; }
    }

    private final String script;
    private final String norm;            // 只留有效汉/字/数（用于匹配）
    /**
     * origToNorm[i] counts the kept characters before original index i, so it never decreases and
     * ends at the norm length; for "你好，世界。" it is 0,1,2,2,3,4,4.
     */
    private final int[] origToNorm;       // 原串下标 i (0..n)
    /**
     * normToOrig[j] is the first original index with j kept characters before it; for the same
     * text it is 0,1,2,4,5, so each stripped index points at its character in the original and the
     * last entry points just past the final kept character.
     */
    private final int[] normToOrig;       // norm 下标 j (0..nl)
    private final List<Sent> sentences = new ArrayList<>();

    private int normPos = 0;              // norm 下标：剧本读到哪

    public FollowMatch(String draft) {
        script = draft == null ? "" : draft;
        int n = script.length();
        origToNorm = new int[n + 1];
        StringBuilder nb = new StringBuilder(n);
        int c = 0;
        for (int i = 0; i < n; i++) { origToNorm[i] = c; char ch = script.charAt(i); if (isNormChar(ch)) { c++; nb.append(ch); } }
        origToNorm[n] = c;
        norm = nb.toString();
        int nl = norm.length();
        normToOrig = new int[nl + 1];
        int j = 0;
        // origToNorm rises by at most one per step, so each j from 0 to nl is reached in order and
        // takes the first i where the count equals it.
        for (int i = 0; i <= n && j <= nl; i++) { if (origToNorm[i] == j) { normToOrig[j] = i; j++; } }
        while (j <= nl) { normToOrig[j] = n; j++; }
        // 按句末分句（原串）
        int os = 0;
        for (int i = 0; i < n; i++) {
            // Extends e over any following end marks and ends the sentence after them, then sets i
            // so the loop resumes at e.
            if (PAUSE.indexOf(script.charAt(i)) >= 0) { int e = i + 1; while (e < n && PAUSE.indexOf(script.charAt(e)) >= 0) e++; addSentence(os, e); os = e; i = e - 1; }
        }
        // Text after the last end mark becomes a final sentence.
        if (os < n) addSentence(os, n);
        // An empty or all-whitespace script still gets one empty sentence spanning everything, so
        // the sentence lookups always have an entry.
        if (sentences.isEmpty()) sentences.add(new Sent("", 0, n, 0, nl));
    }

    private void addSentence(int os, int oe) {
        int a = os, b = oe;
        while (a < b && Character.isWhitespace(script.charAt(a))) a++;
        while (b > a && Character.isWhitespace(script.charAt(b - 1))) b--;
        // A whitespace-only segment is dropped, so its range belongs to no sentence.
        if (b <= a) return;
        // Only text is trimmed; both sets of bounds keep the untrimmed segment, so neighbouring
        // sentences meet with no gap.
        sentences.add(new Sent(script.substring(a, b), os, oe, origToNorm[os], origToNorm[oe]));
    }

    /** 只留有效字符：汉(CJK)+小写字母+数字+大写字母；其余全当标点/空格丢。 */
    private static boolean isNormChar(char c) {
        return (c >= '一' && c <= '鿿') || (c >= '0' && c <= '9')
                || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
    /** 公开：取 norm 串（只留有效字符）。 */
    public static String normalize(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (isNormChar(c)) b.append(c); }
        return b.toString();
    }

    /** 净化：填充声（嗯/呃/额）→丢；同一字连续 3 个以上缩成两个（哈哈哈哈→哈哈），1~2 个原样。 */
    public static String sanitize(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            // Fillers are dropped one character at a time before runs are counted, so the runs on
            // either side of a filler count separately: "哈嗯哈哈" becomes "哈哈哈".
            if (c == '嗯' || c == '呃' || c == '额') { i++; continue; }
            int j = i; while (j < n && s.charAt(j) == c) j++;
            int run = j - i;
            if (run >= 3) { b.append(c).append(c); } // 重复 3+ 字→缩两个
            else { for (int k = 0; k < run; k++) b.append(c); } // 1~2 原样
            i = j;
        }
        return b.toString();
    }

    // ---------- 位置跟踪 ----------

    /** 喂当前识别文本，取其末尾最多 24 字在 norm 里对齐，更新并返回 normPos。 */
    public int update(String hypRaw) {
        String t = normalize(sanitize(hypRaw));
        if (t.length() < 2) return normPos;
        // 只拿末尾 24 字对齐
        String query = t.length() > 24 ? t.substring(t.length() - 24) : t;
        int anchor = normPos, W = 60;
        // The fuzzy window runs from 60 before the anchor to 80 after it, capped so a query-length
        // slice fits in norm: with anchor 100 and a 20-character query it is 40..min(nl-20, 180).
        int winLo = Math.max(0, anchor - W), winHi = Math.min(Math.max(0, norm.length() - query.length()), anchor + FWD);
        int best = -1; double score = 0;
        // This exact search runs from winLo to the end of norm, not just to winHi.
        int direct = norm.indexOf(query, winLo); // 精确子串优先
        if (direct >= 0) {
            best = direct; score = 1.0;
        } else {
            // Slides a query-sized slice across the window and keeps the first slice with the
            // highest Dice score.
            for (int i = winLo; i <= winHi; i++) {
                int e = Math.min(norm.length(), i + query.length());
                double sc = dice(query, norm.substring(i, e));
                if (sc > score) { score = sc; best = i; }
            }
            if (score < 0.55) { best = -1; score = 0; }
        }
        // Because the direct search already covered everything from winLo onward, this fallback
        // can only add an exact hit earlier in the script; such a hit replaces a weaker fuzzy one
        // and, scoring 1.0, passes the backward-jump check below.
        if (best < 0 || score < 0.95) {
            int lo = Math.max(0, anchor - 30);
            int p = norm.indexOf(query, lo);
            if (p < 0) p = norm.indexOf(query);
            if (p >= 0) { best = p; score = 1.0; }
        }
        if (best < 0) return normPos; // 没匹上，原地不动
        // normPos marks the end of the matched span, which is where the next words are expected.
        int endPos = best + query.length();
        // Example: anchor 200, a fuzzy hit at 150 for a 10-character query gives endPos 160, below
        // 170; with a score of 0.7 normPos stays at 200.
        if (endPos < anchor - 30 && score < 0.9) return normPos; // 明显后跳且不够确定才忽略
        normPos = endPos;
        return normPos;
    }

    public void reset() { normPos = 0; }
    /** 设置 normPos（norm 下标，夹在 0..norm 长度之间） */
    public void seek(int p) { normPos = Math.max(0, Math.min(norm.length(), p)); }
    public int getNormPos() { return normPos; }
    public int normLength() { return norm.length(); }
    public String raw() { return script; }
    /**
     * Clamps to 0..norm length, so out-of-range positions map to the script start or to just after
     * its last kept character.
     */
    public int origIndexOf(int ni) { if (normToOrig.length == 0) return 0; ni = Math.max(0, Math.min(ni, normToOrig.length - 1)); return normToOrig[ni]; }
    public int normPosFromOrig(int oi) { if (origToNorm.length == 0) return 0; oi = Math.max(0, Math.min(oi, origToNorm.length - 1)); return origToNorm[oi]; }
    public int sentenceIndex(int np) {
        // Picks the first sentence whose stripped end is at or after np; in "你好，世界。再见", position 4
        // ends sentence 0 and starts sentence 1, and it selects sentence 0.
        for (int i = 0; i < sentences.size(); i++) if (np <= sentences.get(i).normEnd) return i;
        return Math.max(0, sentences.size() - 1);
    }
    public Sent sentenceAt(int np) { if (sentences.isEmpty()) return null; return sentences.get(sentenceIndex(np)); }
    /**
     * Returns the internal list itself, so a caller's changes affect sentenceIndex and sentenceAt.
     */
    public List<Sent> sentences() { return sentences; }

    /**
     * Dice 二字串相似度（两串 bigram 重叠度）。返 0~1：1=相同；任一串不足两字且不相同=0。
     */
    private static double dice(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return 0;
        if (a.equals(b)) return 1;
        // la and lb are the bigram counts. Each bigram of b uses up one matching bigram in the
        // pool, so "abcd" against "abce" shares ab and bc, giving 2*2/(3+3) ≈ 0.67.
        int la = a.length() - 1, lb = b.length() - 1;
        if (la <= 0 || lb <= 0) return 0;
        HashMap<String, Integer> pool = new HashMap<>(la * 2);
        for (int i = 0; i < la; i++) { String g = a.substring(i, i + 2); Integer v = pool.get(g); pool.put(g, v == null ? 1 : v + 1); }
        int hit = 0;
        for (int i = 0; i < lb; i++) { String g = b.substring(i, i + 2); Integer v = pool.get(g); if (v != null && v > 0) { hit++; pool.put(g, v - 1); } }
        return (2.0 * hit) / (la + lb);
    }
}
