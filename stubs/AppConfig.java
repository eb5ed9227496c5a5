/*
 * Every requestX method stores its arguments in shared fields and calls send, and every pollX
 * method runs the same poll, which acts on the stored kind, so only one request is held at a time
 * and a new one replaces the kind and slot of a pending one. The rows of all slots share one list
 * sorted by time, where a new time goes after equal ones. find and rank number places by counting
 * only the rows of the current slot.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the client of the game's online service (player account and name, best-time
 * rankings, news), whose server is not part of this project. It keeps everything in memory for
 * the running program: a submitted time enters the ranking of its slot, rankings and the player's
 * rank are answered from what was submitted, and each request finishes after 24 polls, about a
 * second of the game's 41 ms frames, as a server's answer would take.
 *
 * A request is sent with requestX, then pollX and getResult are called until the result is not -1
 * (0 = done; 2 = the player has no name yet), then finishRequest.
 */
public class AppConfig {
  /** Polls a request takes before its result is ready: GameCanvas polls once a frame. */
  private static final int POLLS = 24;

  public String message = "";
  public String playerName = "";
  public boolean hasPlayerName;
  /** Error screens leave through history (false) rather than straight back. */
  public boolean standalone;
  /** The caller skips the account screen when these are true; the stand-in always shows it. */
  public boolean autoAdvance;
  public boolean savedGame;
  /** The last submitted time. */
  public int submittedTime;
  /** The player's place in the last ranking (0 = not ranked) and the time there. */
  public int playerPlace;
  public int playerPlaceTime;

  /** Submitted best times, one row per player and slot, best (lowest) time first. */
  private final Vector<Row> rows = new Vector<Row>();
  /** The rows of the last ranking answer. */
  private final Vector<Row> answer = new Vector<Row>();

  private int wait;
  private int result = -1;
  private int kind;
  private int slot;
  private int count;
  private int start;

  private static final class Row {
    String name;
    int slot;
    int time;
    int place;
  }

  public AppConfig(MIDlet midlet) {
  }

  private void send(int k) {
    kind = k;
    result = -1;
    wait = POLLS;
  }

  /** Counts down the pending request and answers it on the last poll. */
  private void poll() {
    if (wait <= 0 || --wait > 0) {
      return;
    }
    result = 0;
    if (kind == 1 && playerName.length() == 0) { // account or registration
      result = 2;
    } else if (kind == 2) { // submit
      Row r = find();
      if (r == null || submittedTime < r.time) {
        rows.removeElement(r);
        r = new Row();
        r.name = playerName;
        r.slot = slot;
        r.time = submittedTime;
        int i = 0;
        while (i < rows.size() && rows.elementAt(i).time <= r.time) {
          i++;
        }
        rows.insertElementAt(r, i);
      }
    } else if (kind == 3) { // ranking from place start + 1
      rank(start, count);
    } else if (kind == 4) { // up to five rows around the player's place
      Row own = find();
      rank(own == null ? 0 : Math.max(0, own.place - 3), own == null ? 0 : 5);
    }
  }

  /** The player's row in the slot (setting its place), or null. */
  private Row find() {
    int place = 0;
    for (int i = 0; i < rows.size(); i++) {
      Row r = rows.elementAt(i);
      if (r.slot == slot) {
        r.place = ++place;
        if (r.name.equals(playerName)) {
          return r;
        }
      }
    }
    return null;
  }

  /** Answers up to n places of the slot from place from + 1, and the player's own place. */
  private void rank(int from, int n) {
    Row own = find();
    playerPlace = own == null ? 0 : own.place;
    playerPlaceTime = own == null ? 0 : own.time;
    answer.removeAllElements();
    int place = 0;
    for (int i = 0; i < rows.size() && answer.size() < n; i++) {
      Row r = rows.elementAt(i);
      if (r.slot == slot && ++place > from) {
        r.place = place;
        answer.addElement(r);
      }
    }
  }

  /** -1 while a request is pending (or after cancel), then its result. */
  public int getResult() {
    return wait > 0 ? -1 : result;
  }

  /** The stand-in holds nothing per request. */
  public void finishRequest() {
  }

  public void cancel() {
    wait = 0;
    result = -1;
  }

  /** The code of the last result, shown on the error screen. */
  public int getErrorCode() {
    return result;
  }

  public void setMessage(String s) {
    message = s;
  }

  public void setPlayerName(String name) {
    playerName = name;
    hasPlayerName = name.length() > 0;
  }

  public void requestAccount(String unused) {
    send(1);
  }

  public void pollAccount() {
    poll();
  }

  public void requestRegistration() {
    send(1);
  }

  public void pollRegistration() {
    poll();
  }

  public void submitScore(int time, int slot) {
    submittedTime = time;
    this.slot = slot;
    send(2);
  }

  public void pollSubmit() {
    poll();
  }

  public void requestRanking(int slot, int count, int start) {
    this.slot = slot;
    this.count = count;
    this.start = start;
    send(3);
  }

  public void pollRanking() {
    poll();
  }

  public void requestRank(int slot, int unused) {
    this.slot = slot;
    send(4);
  }

  public void pollRank() {
    poll();
  }

  public void requestNews(int count, String unused) {
    send(5);
  }

  public void pollNews() {
    poll();
  }

  /** News entry i; the stand-in has none. */
  public String getEntry(int i) {
    return "";
  }

  public void requestEntry(String entry) {
    send(5);
  }

  public void pollEntry() {
    poll();
  }

  public int rankingCount() {
    return answer.size();
  }

  public int rankingPlace(int i) {
    return answer.elementAt(i).place;
  }

  public String rankingName(int i) {
    return answer.elementAt(i).name;
  }

  public int rankingTime(int i) {
    return answer.elementAt(i).time;
  }
}
