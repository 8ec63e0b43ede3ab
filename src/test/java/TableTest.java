/*
 * Plays rounds from the main menu with keys whose MIDP codes are the digits: 7 deals, 1 stands, 2
 * hits, 3 splits, 4 doubles and 9 opens the bet list. Hand 0 is the dealer and hands 1 and 2 are
 * the player's, so totals are read per index. Starting from 2000, each deal takes the default
 * stake of 50. Play runs in the background, so tests poll screen flags through Emulator.waitFor
 * before reading results.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rounds at the table, played with the keys on the real MIDlet with a stacked deck. */
public class TableTest {
    private Blackjack game;

    @Before
    public void startAtMenu() throws Exception {
        game = Emulator.toMenu();
    }

    @After
    public void stop() {
        Emulator.stop(game);
    }

    /** A card of suit 0: rank 1 is the ace, 11 to 13 the faces. */
    private static int card(int rank) {
        // Suit 0 holds card values 0 to 12, so the ace is 0 and the king 12.
        return rank - 1;
    }

    private boolean flag(String name) {
        // The cast throws ClassCastException if the named field is not a Boolean.
        return (Boolean) Emulator.field(game.screen, name);
    }

    /** Deals with key 7 and stacks the deck once it is shuffled: player, dealer, player, dealer, then the draws. */
    private void deal(int... ranks) throws Exception {
        Emulator.toTable(game);
        // Real cards are never negative, so filling with -2 lets the next wait tell when the
        // shuffle has refilled every slot.
        Arrays.fill(game.server.deck, -2);
        Emulator.key(game, 55);
        Emulator.waitFor(() -> Arrays.stream(game.server.deck).allMatch(c -> c >= 0));
        for (int i = 0; i < ranks.length; i++) {
            // Only the first ranks.length slots are overwritten; the rest keep their shuffled
            // cards.
            game.server.deck[i] = card(ranks[i]);
        }
        // Input is accepted once the dealer holds two cards and actions are no longer locked.
        Emulator.waitFor(() -> game.server.handSizes[0] == 2 && !flag("actionLocked"));
    }

    private void settled() throws InterruptedException {
        Emulator.waitFor(() -> !flag("inRound") && !flag("actionLocked") && !flag("pendingSettle"));
    }

    @Test
    public void dealTakesTheStakeAndStandLosesToAHigherDealer() throws Exception {
        // Player 10+7=17 against dealer 10+8=18: the deal takes 50, the lost stand returns
        // nothing, and the dealer on 18 draws no card.
        deal(10, 10, 7, 8);
        assertEquals(1950, game.bankBalance);
        assertArrayEquals(new String[] {"Select", "Menu"}, Emulator.labels(game));
        Emulator.key(game, 49);
        settled();
        assertEquals(1950, game.bankBalance);
        assertEquals(2, game.server.handSizes[0]);
    }

    @Test
    public void hitToTwentyOneBeatsADealerStandingOnHardSeventeen() throws Exception {
        // Player 10+2 hits the 9 for 21; the dealer stands on 10+7, and the win pays 100, taking
        // 1950 to 2050.
        deal(10, 10, 2, 7, 9);
        Emulator.key(game, 50);
        assertEquals(21, game.server.handValue(1));
        Emulator.key(game, 49);
        settled();
        assertEquals(2, game.server.handSizes[0]);
        assertEquals(2050, game.bankBalance);
        assertEquals(1, game.handsWon);
    }

    @Test
    public void threeCardTwentyOneLosesToDealerBlackjack() throws Exception {
        // Player 7+4 hits the queen for 21, but the dealer's ace and king make blackjack, so the
        // stake stays lost.
        deal(7, 1, 4, 13, 12);
        Emulator.key(game, 50);
        Emulator.key(game, 49);
        settled();
        assertEquals(1950, game.bankBalance);
    }

    @Test
    public void blackjackReturnsThreeTimesTheStakeAndTheDealerDrawsNoMore() throws Exception {
        // Ace and king against dealer 9+7=16; the dealer draws nothing, and 1950+150 gives 2100.
        deal(1, 9, 13, 7);
        Emulator.key(game, 49);
        settled();
        assertEquals(2, game.server.handSizes[0]);
        assertEquals(2100, game.bankBalance);
    }

    @Test
    public void bustEndsTheRoundWithoutADealerTurn() throws Exception {
        // Player 10+6 hits the 10 for 26; the bust settles without a stand.
        deal(10, 10, 6, 7, 10);
        Emulator.key(game, 50);
        settled();
        assertEquals(1950, game.bankBalance);
        assertEquals(2, game.server.handSizes[0]);
    }

    @Test
    public void dealerDrawsOnSeventeenWithAnAceAndEqualTotalsPush() throws Exception {
        // Player 19 against dealer ace and 6, a soft 17; the dealer draws the 2 for 19, and the
        // push returns the 50.
        deal(10, 1, 9, 6, 2);
        Emulator.key(game, 49);
        settled();
        assertEquals(3, game.server.handSizes[0]);
        assertEquals(2000, game.bankBalance);
    }

    @Test
    public void splitStakesAndSettlesEachHand() throws Exception {
        // Split 8s against dealer 17: the second stake leaves 1900, then the 10 goes to hand 1
        // (18) and the 3 to hand 2 (11); 18 wins 100 and 11 loses, giving 2000.
        deal(8, 10, 8, 7, 10, 3);
        Emulator.key(game, 51);
        assertEquals(1900, game.bankBalance);
        // Waits for hand 2 to get its card, then stands on hand 1 and hand 2 in turn.
        Emulator.waitFor(() -> game.server.handSizes[2] == 2 && !flag("actionLocked"));
        Emulator.key(game, 49);
        Emulator.key(game, 49);
        settled();
        assertEquals(18, game.server.handValue(1));
        assertEquals(11, game.server.handValue(2));
        assertEquals(2000, game.bankBalance);
    }

    @Test
    public void doubleDownAfterASplitPlaysOnToTheSecondHandAndTheDealer() throws Exception {
        // Split 8s against dealer 10+6; hands get 2 and 5, doubling hand 1 draws the 8 (18) and
        // moves to hand 2, doubling it draws the 10 (23), and the dealer draws the 4 for 20.
        deal(8, 10, 8, 6, 2, 5, 8, 10, 4);
        Emulator.key(game, 51);
        Emulator.waitFor(() -> game.server.handSizes[2] == 2 && !flag("actionLocked"));
        Emulator.key(game, 52);
        assertTrue(flag("inRound"));
        Emulator.key(game, 52);
        settled();
        assertEquals(18, game.server.handValue(1));
        assertEquals(23, game.server.handValue(2));
        assertEquals(20, game.server.handValue(0));
        // Four stakes of 50 leave 1800, since 18 loses to 20 and 23 busts.
        assertEquals(1800, game.bankBalance);
    }

    @Test
    public void doubleDownDoublesTheStakeAndTheWin() throws Exception {
        // Player 5+6=11 against dealer 17; doubling takes 50 more, draws a single 10 for 21, and
        // the win pays 200.
        deal(5, 10, 6, 7, 10);
        Emulator.key(game, 52);
        assertEquals(1900, game.bankBalance);
        settled();
        assertEquals(3, game.server.handSizes[1]);
        assertEquals(2100, game.bankBalance);
    }

    @Test
    public void emptyPracticeBankShowsTheLowBankNotice() throws Exception {
        // The deal takes the whole 50, the 17 loses to 18, and the empty bank leads to screen 14.
        game.bankBalance = 50;
        deal(10, 10, 7, 8);
        Emulator.key(game, 49);
        Emulator.waitFor(() -> game.screen.screenState == 14);
        assertEquals(0, game.bankBalance);
        assertEquals(game.screen.strings[27], game.screen.headerText);
        assertArrayEquals(new String[] {"OK", null}, Emulator.labels(game));
    }

    @Test
    public void betListPicksABetWithItsKey() throws Exception {
        Emulator.toTable(game);
        Emulator.key(game, 57);
        assertEquals(21, game.screen.screenState);
        assertArrayEquals(new String[] {"Select", "Back"}, Emulator.labels(game));
        Emulator.key(game, 50);
        assertEquals(100, game.betAmount);
        assertEquals(20, game.screen.screenState);
    }

    @Test
    public void competeModeRefusesABetAboveTheLocalBalance() throws Exception {
        game.competeMode = true;
        game.localBalance = 150;
        Emulator.toTable(game);
        Emulator.key(game, 57);
        // Key 3 asks for more than the local 150, so the list stays open on screen 21 and the bet
        // stays 50.
        Emulator.key(game, 51);
        assertEquals(21, game.screen.screenState);
        assertEquals(50, game.betAmount);
    }

    @Test
    public void practiceCommandLeavesCompeteModeWhenLocalMoneyIsShort() throws Exception {
        game.competeMode = true;
        game.localBalance = 0;
        Emulator.toTable(game);
        assertArrayEquals(new String[] {"Practice", "Menu"}, Emulator.labels(game));
        Emulator.command(game, "Practice");
        assertFalse(game.competeMode);
        assertArrayEquals(new String[] {"Select", "Menu"}, Emulator.labels(game));
    }
}
