/*
 * Checks FollowMatch, which splits a script into sentences, follows a reading position through it
 * as recognised text arrives, and maps indexes between the original and normalized script. Each
 * update() starts from the position the previous call left, so the calls in a test must keep their
 * order.
 */
package com.dalvabex.tici;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 17: recognised text aligned to the script position and sentence. */
public class FollowMatchTest {
    private static final String SCRIPT = "大家好，欢迎来到今天的节目。我们先聊聊天气！然后介绍新书；最后回答问题？谢谢";

    @Test
    public void followsSpeechThroughTheScriptSentenceBySentence() {
        FollowMatch m = new FollowMatch(SCRIPT);
        // Only 。！；？ end a sentence, not the comma; the unterminated tail 谢谢 still counts, which
        // gives five.
        assertEquals(5, m.sentences().size());
        assertEquals("我们先聊聊天气！", m.sentences().get(1).text);

        int p = m.update("大家好欢迎来到");
        // Positions count normalized characters, where the comma is gone: the match covers indexes
        // 0 to 6 and ends at 7.
        assertEquals("大家好欢迎来到".length(), p);
        assertEquals(0, m.sentenceIndex(p));
        // Fillers and stretched repeats are cleaned before matching; a near miss still aligns.
        p = m.update("嗯我们先聊聊聊聊天气");
        assertEquals("我们先聊聊天气！", m.sentenceAt(p).text);
        p = m.update("然后介绍新树");
        assertEquals("然后介绍新书；", m.sentenceAt(p).text);
        assertEquals("最后回答问题？", m.sentenceAt(m.normPosFromOrig(SCRIPT.indexOf("回答"))).text);
    }

    @Test
    public void anUncertainJumpBackIsIgnoredAndPositionsMapBetweenTexts() {
        StringBuilder s = new StringBuilder();
        // The verse then sits at normalized indexes 90 to 99, so its end is 100, and no character
        // around it repeats one of its own.
        for (int i = 0; i < 90; i++) s.append((char) ('一' + i));         // distinct filler
        s.append("春眠不觉晓处处闻啼鸟。");
        for (int i = 0; i < 100; i++) s.append((char) ('丁' + 200 + i));
        FollowMatch m = new FollowMatch(s.toString());
        m.seek(150);
        assertEquals(150, m.update("春眠不觉晓处处听啼鸟"));   // fuzzy and 50 back: ignored
        assertEquals(100, m.update("春眠不觉晓处处闻啼鸟"));   // exact: followed back
        // A negative seek is clamped to zero.
        m.seek(-5);
        assertEquals(0, m.getNormPos());

        FollowMatch p = new FollowMatch("你,好 世界");
        assertEquals("你好世界", FollowMatch.normalize("你,好 世界"));
        // Original index 2 (好) is normalized index 1; normalized position 2, the boundary after
        // 你好, maps back to original index 3, just after 好.
        assertEquals(1, p.normPosFromOrig(2));
        assertEquals(3, p.origIndexOf(2));
        assertEquals("哈哈哈", FollowMatch.sanitize("哈哈嗯哈"));
        // Four repeats are cut back to two and the filler is dropped.
        assertEquals("好好", FollowMatch.sanitize("好好好好额"));
    }

    @Test
    public void anEmptyScriptHasOneEmptySentence() {
        // A blank script still yields one empty sentence, and update stays at 0.
        FollowMatch m = new FollowMatch("  ");
        assertEquals(1, m.sentences().size());
        assertEquals("", m.sentenceAt(0).text);
        assertEquals(0, m.update("你好"));
    }
}
