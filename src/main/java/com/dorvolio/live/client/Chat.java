package com.dorvolio.live.client;

/**
 * A chat room: public, private, or tied to a game, examine board or tournament.
 */
public interface Chat {

    String getId();

    String getName();

    String getWelcomeMessage();

    /**
     * These flags are Boolean objects and may be null.
     */
    Boolean isModeratorsOnly();

    Integer getRequiredMembershipLevel();

    Boolean isModerated();

    Boolean isMonitored();

    User getUser();

    Game getGame();

    ExamineBoard getExamineBoard();

    Tournament getTournament();

    /**
     * The room-kind tests return plain booleans and so are never null.
     */
    boolean isPublicRoom();

    boolean isPrivateRoom();

    boolean isGameRoom();

    boolean isPlayerRoom();

    boolean isObserverRoom();

    boolean isExamineRoom();

    boolean isTournamentRoom();

}
