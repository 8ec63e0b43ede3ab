/*
 * Checks hand scoring and money text on a ServerRequest built without a game. Cards are written
 * straight into hand 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hand values and money format that the table rests on. */
public class RulesTest {
    private static ServerRequest hand(int... cards) {
        ServerRequest server = new ServerRequest(null);
        for (int card : cards) {
            // Appends at handSizes[1] and counts it up, as dealt cards would be.
            server.hands[1][server.handSizes[1]++] = card;
        }
        return server;
    }

    @Test
    public void acesCountElevenUnlessThatBusts() {
        assertEquals(21, hand(0, 0, 8).handValue(1));
        assertEquals(16, hand(0, 4, 12).handValue(1));
        assertEquals(12, hand(0, 13).handValue(1));
        assertTrue(hand(0, 12).isBlackjack(1));
        assertFalse(hand(6, 3, 12).isBlackjack(1));
        assertTrue(hand(9, 5, 11).isBust(1));
    }

    @Test
    public void moneyIsGroupedByThousandsOrShortenedToMillions() {
        assertEquals("$1,234,567", ServerRequest.formatMoney(1234567L, false));
        assertEquals("-$2,000", ServerRequest.formatMoney(-2000L, false));
        assertEquals("$1234567", ServerRequest.formatMoney(1234567L, true));
        // 12,345,678 becomes $12.34M, cut rather than rounded, while 1,234,567 keeps all its
        // digits. Passing true drops the thousands commas.
        assertEquals("$12.34M", ServerRequest.formatMoney(12345678L, false));
        assertEquals("$950", ServerRequest.formatMoney(950L, false));
    }
}
