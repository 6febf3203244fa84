/**
 * Stand-in for the arena's game server. The arena is play against other players through a game
 * server that this game can't reach, so the arena is never ready: an arena item (effect 40) is
 * never usable.
 */
public class ArenaServer {
  public boolean isReady() {
    return false;
  }
}
