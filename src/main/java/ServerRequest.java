/*
 * Runs blackjack card logic and the game's server traffic on one object that implements both. The
 * card side shuffles a 52-card deck of codes 0–51, deals cards into three hands of up to twelve
 * cards, and scores them. The server side starts a new thread for each request. `run` sends the
 * request and hands the reply to a handler chosen by the action code. The login, balance and
 * payment handlers end by calling `sendState`, whose stats reply is routed by `mode` to the screen
 * shown last. All handlers write into the shared `Blackjack` object and report through the
 * `GameScreen` that `linkScreen` attaches.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ServerRequest
        extends Thread
        implements CommandListener {
    // Constructor
    public ServerRequest(Blackjack blackjack) {
        // Both the animation flags and the hand arrays are sized 3 by 12, so hand indexes must
        // stay in 0–2 and each hand holds at most twelve cards.
        cardAnimating = new boolean[3][12];
        handSizes = new int[3];
        running = false;
        response = null;
        task = null;
        queryString = "";
        actionCode = "";
        mode = ' ';
        deck = new int[52];
        hands = new int[3][12];
        cardIndex = 0;
        // The screen is not set here; `linkScreen` must be called before any command or server
        // reply arrives, since both use `screen`.
        game = blackjack;
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 12; j++)
                cardAnimating[i][j] = false;

    }

    // Screen Linking
    public final void linkScreen() {
        screen = game.screen;
    }

    // Command Handling
    public final void commandAction(Command command,
                                    Displayable displayable) {
        // Passes only the command's label on, so the screen tells commands apart by their text.
        screen.handleCommand(command.getLabel());
    }

    // String Splitting Utility
    public static String[] split(String s) {
        // The first pass counts the spaces to size the array; the second pass fills it, so the
        // result always has spaces + 1 entries. For example, "a b c" gives three parts, "" gives
        // one empty part, and two spaces in a row give an empty part between them.
        int i = 0;
        String rest = s;
        int space;
        while ((space = rest.indexOf(' ')) != -1) {
            rest = rest.substring(space + 1, rest.length());
            i++;
        }
        i++;
        String parts[] = new String[i];
        String tail = s;
        int k = 0;
        while ((space = tail.indexOf(' ')) != -1) {
            parts[k] = tail.substring(0, space);
            tail = tail.substring(space + 1, tail.length());
            k++;
        }
        parts[k] = tail;
        return parts;
    }

    // Currency Formatting
    public static String formatMoney(long amount,
                                     boolean plain) {
        boolean negative = amount < 0L;
        String digits = Long.toString(Math.abs(amount));
        int len = digits.length();
        String grouped = "";
        String result;
        // Ten or more digits are shortened to billions: 1234567890 becomes "1.23B". Nine digits
        // keep three leading digits (123456789 becomes "123.45M"), and eight digits keep two
        // (12345678 becomes "12.34M"). Digits past the second decimal are dropped, not rounded.
        if (digits.length() >= 10) {
            result = digits.substring(0, 1) + "." +
                     digits.substring(1, 3) + "B";
        } else if (digits.length() >= 9) {
            result = digits.substring(0, 3) + "." +
                     digits.substring(3, 5) + "M";
        } else if (digits.length() >= 8) {
            result = digits.substring(0, 2) + "." +
                     digits.substring(2, 4) + "M";
        } else {
            if (!plain) {
                // Commas are put in from the right, three digits at a time. For 1234567, len is 7
                // and groups is 2, which builds ",234,567"; remainder is 7 - 6 = 1, so the result
                // is "1,234,567". Passing plain skips this and leaves the digits bare.
                int groups = (len - 1) / 3;
                for (int i = 0; i < groups; i++) {
                    grouped = "," + digits.substring(
                            len - (i + 1) * 3, len - i * 3) + grouped;
                }

                int remainder = digits.length() - (digits.length() - 1) / 3 * 3;
                digits = digits.substring(0, remainder) + grouped;
            }
            result = digits;
        }
        // The sign goes before the dollar sign, so -5000 gives "-$5,000".
        return (negative ? "-" : "") + "$" + result;
    }

    // Shuffle Deck
    public final void shuffleDeck() {
        Random random = new Random(System.currentTimeMillis());
        // Resetting `cardIndex` makes the next `dealTo` start from the top of the new order.
        cardIndex = 0;
        for (int i = 0; i < 52; i++) {
            deck[i] = -1;
        }

        int c;
        int remaining;
        for (int card = 0; card < 52; card++) {
            int target = random.nextInt();
            // The target falls between 1 and the number of empty slots left, so the search below
            // always finds a slot before the end of the array.
            target = Math.abs(target) % (52 - card) + 1;
            c = 0;
            remaining = 0;
            // place the card in the target-th still empty slot
            do {
                if (deck[c] == -1)
                    remaining++;
                if (remaining == target)
                    break;
                c++;
            } while (true);
            // Each card code 0–51 goes into a different empty slot, so the deck ends as a
            // permutation with no -1 left.
            deck[c] = card;
        }
    }

    // Deal Card
    public final void dealTo(int hand) {
        // Flags the new card for drawing before the hand size is bumped, so the flag and the card
        // share an index. The caller must keep `cardIndex` below 52 and the hand below twelve
        // cards.
        cardAnimating[hand][handSizes[hand]] = true;
        hands[hand][handSizes[hand]++] = deck[cardIndex++];
    }

    // Bust Check
    public final boolean isBust(int hand) {
        if (handValue(hand) > 21)
            return true;
        return false;
    }

    // Blackjack Check
    public final boolean isBlackjack(int hand) {
        // Only a two-card 21 counts, so a 21 reached by hitting returns false.
        if (handSizes[hand] == 2 && handValue(hand) == 21)
            return true;
        return false;
    }

    // Hand Value Calculation
    public final int handValue(int hand) {
        int total = 0;
        int aces = 0;
        for (int idx = 0; idx < handSizes[hand]; idx++) {
            int rank;
            // Rank 0 is an ace, counted as 1 for now; ranks 9–12 score 10; every other rank scores
            // rank + 1.
            if ((rank = hands[hand][idx] % 13) == 0) {
                aces++;
                total++;
            } else if (rank >= 9)
                total += 10;
            else
                total += rank + 1;
        }

        if (aces > 0) {
            // Each ace adds 10 more only while the total stays at 21 or less. Ace + 6 goes from 7
            // to 17. Ace, ace, 9 goes from 11 to 21, and the second ace stays at 1.
            for (int idx = 0; idx < aces; idx++) {
                if (total <= 11)
                    total += 10;
            }
        }
        return total;
    }

    // Has Ace Check
    public final boolean hasAce(int hand) {
        int aces = 0;
        for (int idx = 0; idx < handSizes[hand]; idx++) {
            int rank;
            if ((rank = hands[hand][idx] % 13) == 0)
                aces++;
        }

        if (aces > 0)
            return true;
        return false;
    }

    // Card Rank
    public final int cardRank(int hand,
                              int idx) {
        // The card code's remainder by 13 gives the rank, and its quotient gives the suit (0–3).
        return hands[hand][idx] % 13;
    }

    // Card Suit
    public final int cardSuit(int hand,
                              int idx) {
        return hands[hand][idx] / 13;
    }

    // Card Color Check
    public final boolean isRedCard(int hand,
                               int idx) {
        int suit;
        // Suits 1 and 2 are treated as red.
        if ((suit = cardSuit(hand, idx)) == 1 || suit == 2)
            return true;
        return false;
    }

    // Handle Login Response
    private void handleLogin(int responseCode,
                             ServerResponse serverResponse) {
        if (responseCode == 0) {
            // Each field is read only if present, so a short reply keeps the earlier values. The
            // flags and saved settings change even then.
            if (serverResponse.hasString())
                this.game.userName = serverResponse.nextString();
            if (serverResponse.hasString())
                this.game.sessionId = serverResponse.nextString();
            this.game.loggedIn = true;
            this.game.online = true;
            this.game.saveSettings();
            // A successful login goes on straight to a stats report, and `handleStats` then shows
            // the welcome message because `mode` is 'l'.
            sendState();
        } else {
            String errorMsg = serverResponse.errorMessage;
            // When the server gives no error text, the default message string 66 is shown.
            if (errorMsg.length() == 0) {
                errorMsg = this.screen.strings[66];
            }
            // A failed login clears the stored session and name and saves that, so the next
            // request carries no session.
            this.game.sessionId = "";
            this.game.userName = "";
            this.game.saveSettings();
            this.screen.showScreen(14, errorMsg, false);
        }
    }

    // Handle Balance Response
    private void handleBalance(int responseCode,
                               ServerResponse serverResponse) {
        if (responseCode == 0) {
            // Only the account balance comes back; the local balance is sent in the request and
            // left unchanged here.
            if (serverResponse.hasInt())
                this.game.accountBalance = serverResponse.nextInt();
            this.game.saveSettings();
            sendState();
        } else {
            String errorMsg = serverResponse.errorMessage;
            if (errorMsg.length() == 0) {
                errorMsg = this.screen.strings[66];
            }
            this.screen.showScreen(14, errorMsg, false);
        }
    }

    // Handle Deal Response
    private void handleDeal(int responseCode,
                            ServerResponse serverResponse) {
        if (responseCode == 0) {
            int playerHand = 0;
            int dealerHand = 0;
            if (serverResponse.hasInt())
                playerHand = serverResponse.nextInt();
            if (serverResponse.hasInt())
                dealerHand = serverResponse.nextInt();
            // The deal goes ahead only if both indexes read positive; anything else is reported as
            // the default error.
            if (playerHand > 0 && dealerHand > 0) {
                dealTo(dealerHand);
            } else {
                this.screen.showScreen(14, this.screen.strings[66], false);
            }
        } else {
            String errorMsg = serverResponse.errorMessage;
            if (errorMsg.length() == 0) {
                errorMsg = this.screen.strings[66];
            }
            this.screen.showScreen(14, errorMsg, false);
        }
    }

    // Handle Payment Response
    private void handlePayment(int responseCode,
                               ServerResponse serverResponse) {
        if (responseCode == 0) {
            int amount = 0;
            int newBalance = 0;
            char txType = ' ';
            if (serverResponse.hasInt())
                amount = serverResponse.nextInt();
            if (serverResponse.hasInt())
                newBalance = serverResponse.nextInt();
            if (serverResponse.hasString())
                txType = serverResponse.nextString()
                        .toLowerCase().charAt(0);
            // Anything other than a positive amount with a 'w' or 'd' type is treated as a bad
            // reply.
            if (amount > 0 && (txType == 'w' || txType == 'd')) {
                if (txType == 'w') {
                    this.game.accountBalance = newBalance;
                    // Both types take the account balance from the server. A withdrawal adds the
                    // amount to the local balance and a deposit subtracts it: with a local balance
                    // of 500, withdrawing 300 gives 800.
                    this.game.localBalance += amount;
                } else if (txType == 'd') {
                    this.game.accountBalance = newBalance;
                    this.game.localBalance -= amount;
                }
                this.game.saveSettings();
                // Setting mode 'b' makes the stats reply that follows show the balances screen
                // instead of going back to the withdraw flow.
                this.mode = 'b';
                sendState();
            } else {
                this.screen.showScreen(14, this.screen.strings[66], false);
            }
        } else {
            String errorMsg = serverResponse.errorMessage;
            if (errorMsg.length() == 0) {
                errorMsg = this.screen.strings[66];
            }
            this.screen.showScreen(14, errorMsg, false);
        }
    }

    // Handle Stats Response
    private void handleStats(int responseCode,
                             ServerResponse serverResponse) {
        int counter = 20;
        String promoStatus = "";
        if (responseCode == 0) {
            // The local counters are zeroed once the server has accepted the report, so later
            // reports only carry new activity.
            this.game.handsPlayed = 0L;
            this.game.handsWon = 0L;
            this.game.handsLost = 0L;
            this.game.handsPushed = 0L;
            this.game.blackjackCount = 0L;
            this.game.bannerAdClicks = 0L;
            this.game.gameAdClicks = 0L;
            // At most 20 tagged entries are read, which bounds the loop if the reply is long.
            while (serverResponse.hasString() && counter-- > 0) {
                String responseType = serverResponse.nextString();
                if (responseType.charAt(0) == 'm' && serverResponse.hasString()) {
                    promoStatus = serverResponse.nextString();
                } else if (responseType.charAt(0) == 'b' || (responseType.charAt(0) == 'g' && serverResponse.hasInt() && serverResponse.hasString())) {
                    int adId = serverResponse.nextInt();
                    String adUrl = serverResponse.nextString();
                    // The ad state changes only if the image loads. The view count restarts at
                    // zero, and the cached screen image is dropped so the new one is drawn.
                    if (ServerResponse.loadAd(adUrl, this.game, responseType.charAt(0) == 'b')) {
                        if (responseType.charAt(0) == 'b') {
                            this.game.bannerAdId = adId;
                            this.game.bankAdAvailable = true;
                            this.game.bannerAdViews = 0L;
                            this.screen.adImage = null;
                            System.gc();
                        } else {
                            this.game.gameAdId = adId;
                            this.game.gameAdAvailable = true;
                            this.game.gameAdViews = 0L;
                            this.screen.gameAdImage = null;
                            System.gc();
                        }
                    }
                }
            }
            this.game.saveSettings();
        }
        // Screens are shown only if `running` is still set; clearing it drops the result, but the
        // counter and ad updates above are kept.
        if (running) {
            if (mode == 'w') {
                if (promoStatus.length() > 0) {
                    this.screen.showScreen(26, promoStatus, false);
                } else if (this.game.accountBalance < 2000L) {
                    this.screen.showScreen(26, this.screen.strings[79], false);
                } else {
                    this.screen.showWithdrawScreen();
                }
            } else if (mode == 'l') {
                String welcomeMsg = this.screen.strings[70] + this.game.userName + ".";
                if (promoStatus.length() > 0) {
                    welcomeMsg += " \n" + promoStatus;
                }
                this.screen.showScreen(14, welcomeMsg, false);
            } else if (promoStatus.length() > 0) {
                this.screen.showScreen(25, promoStatus, false);
            } else if (this.game.accountBalance < 2000L) {
                this.screen.showScreen(25, this.screen.strings[79], false);
            } else {
                this.screen.showBalances();
            }
        }
    }

    // Thread Run
    public final void run() {
        response = new ServerResponse();
        running = true;
        // `send` blocks this thread until the reply or failure code comes back.
        int status = response.send(actionCode, queryString);
        // Checked again after the blocking call, so a request cancelled meanwhile by clearing
        // `running` skips every handler.
        if (running) {
            if (status == 0)
                this.game.lastFailure = 0L;
            this.screen.busyStart = 0L;
            if (actionCode == "l") {
                handleLogin(status, response);
            } else if (actionCode == "st") {
                handleStats(status, response);
            } else if (actionCode == "b") {
                // For "b" actions, the first four characters of the query, such as "ac=w", choose
                // the handler. This relies on each balance-type request starting its query with
                // the action.
                String action = queryString.substring(0, 4);
                if (action.compareTo("ac=b") == 0) {
                    handleBalance(status, response);
                } else if (action.compareTo("ac=w") == 0 || action.compareTo("ac=d") == 0) {
                    handlePayment(status, response);
                } else if (action.compareTo("ac=c") == 0) {
                    handleDeal(status, response);
                } else {
                    this.screen.showScreen(14, this.screen.strings[66], false);
                }
            } else {
                this.screen.showScreen(14, this.screen.strings[66], false);
            }
        }
        // Only the thread that is still the latest task clears the shared response, so an older
        // thread finishing late leaves a newer request's response alone.
        if (task == Thread.currentThread())
            response = null;
    }
    // Login Request
    public final void login(String userName,
                            String password) {
        actionCode = "l";
        queryString = "gm=bj";
        mode = 'l';
        // With an empty user name no credentials are sent, only the game tag.
        if (userName.length() > 0)
            queryString += "&sn=" + ServerResponse.encode(userName, "") + "&pw=" + ServerResponse.encode(password, "");
        running = true;
        // Each request starts a fresh thread running this object's `run`, which reads the
        // `actionCode`, `queryString` and `mode` set just before.
        task = new Thread(this);
        task.start();
    }

    // Balance Request
    public final void requestBalance(boolean withdraw) {
        actionCode = "b";
        queryString = "ac=b&gm=bj&ut=" + this.game.sessionId + "&lb=" + this.game.localBalance;
        // Mode 'w' makes the stats reply after the balance lead into the withdraw screen; 'b'
        // shows the balances.
        mode = withdraw ? 'w' : 'b';
        running = true;
        task = new Thread(this);
        task.start();
    }

    // Send Transfer Request
    public final void sendTransfer(String amount, boolean bDeposit) {
        actionCode = "b";
        // The mode character also becomes the "ac=" value, which is how `run` later sends the
        // reply to `handlePayment`.
        mode = (!bDeposit ? 'w' : 'd');
        queryString = "ac=" + mode + "&gm=bj&ut=" + this.game.sessionId +
                "&am=" + amount;
        running = true;
        task = new Thread(this);
        task.start();
    }

    // Send Game State
    private void sendState() {
        // The ad field is pipe-separated: banner id, an empty field, banner views, banner clicks,
        // then the game ad's id, views and clicks.
        String adPart = "&ad=" + this.game.bannerAdId + "|" + "|" + this.game.bannerAdViews + "|" + this.game.bannerAdClicks + "|" + this.game.gameAdId + "|" + this.game.gameAdViews + "|" + this.game.gameAdClicks;
        String statsPart = "&st=" + this.game.handsPlayed + "|" + this.game.handsWon + "|" + this.game.handsLost + "|" + this.game.handsPushed + "|" + this.game.blackjackCount;
        String xPart = "&x=" + this.game.bankAdWidth + "|" + this.game.gameAdWidth;
        String yPart = "&y=" + this.game.bankAdHeight + "|" + this.game.gameAdHeight;
        actionCode = "st";
        // The stats report carries the session, the hand counters, the ad counters and both ad
        // sizes; `handleStats` handles its reply.
        queryString = "gm=bj&ut=" + this.game.sessionId + statsPart + adPart + xPart + yPart;
        running = true;
        task = new Thread(this);
        task.start();
    }

    // Instance Fields
    private Blackjack game;

    /**
     * Set by `linkScreen`, not by the constructor.
     */
    private GameScreen screen;

    /**
     * Set by every request and checked after the reply; clearing it drops a pending result.
     */
    public boolean running;

    private ServerResponse response;

    private Thread task;

    private String queryString;

    private String actionCode;

    /**
     * 'l', 'b', 'w' or 'd', taken from the last request; `handleStats` uses it to pick the screen
     * to show.
     */
    public char mode;

    public Form form;

    public TextField nameField;

    public TextField passField;

    /**
     * Shuffled order of card codes, read from `cardIndex` onward by `dealTo`.
     */
    public int[] deck;

    public int[][] hands;

    /**
     * Number of cards in each of the three hands; `handValue` and `hasAce` read only that many
     * entries.
     */
    public int[] handSizes;

    public int cardIndex;

    /**
     * Set true for each card as it is dealt; nothing in this class clears it.
     */
    public boolean[][] cardAnimating;
}
