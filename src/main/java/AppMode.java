/**
 * The state machine that GameLoop runs. A switch is queued with changeState or goToState, which
 * post event 6; GameLoop.run finishes it on that frame and calls updateState on later frames.
 * States: 2 Loading, 3 Transition, 4 Message, 5 GameMenu, 6 Pause, 7 LinkScreen, 8 SoundPrompt,
 * 9 Logo, 10 Splash, 11 MainMenu, 12 PlayMenu, 13 HelpMenu, 14 ExtrasMenu, 15 Options,
 * 16 PageViewer, 17 EntryViewer, 18 SlideViewer, 19 GuideViewer, 20 TopicList, 21 Chapter,
 * 22 Round, 23 BoardIntro, 24 InfoPage, 25 Credits, 26 Wardrobe, 27 SlotEditor, 28 ColorPicker.
 */
public abstract class AppMode
{
    /** The state running now, -1 before the first switch. */
    public short state = -1;
    /** The target of the queued switch. */
    short requestedState = -1;
    /** The route of the queued switch: 1 direct, 2 through Loading, 3 through Transition. */
    short nextState = 1;
    /** The real target while Loading or Transition runs. */
    short pendingState = -1;
    /** The state before the last switch; never the Transition state. */
    short previousState = -1;
    /** Makes GameLoop run updateState on frames without events. */
    boolean stateChanged;
    /** Makes the switch frame leave the old state through redraw. */
    boolean redrawRequested;
    /** Makes the switch frame load the new state's data, then call finishSwitch. */
    boolean switchPending;
    /** The next updateState enters the state reached. */
    private boolean enterDue;
    /** The queued switch returns to a state still built underneath. */
    private boolean returning;

    /**
     * Queues a switch to target by the given route; the target is entered once it is reached.
     */
    public final void changeState(short target, short route)
    {
        requestedState = target;
        nextState = route;
        redrawRequested = true;
        // Cleared by updateState before it calls the enter hook, so a changeState made inside an
        // enter hook still enters its own target.
        enterDue = true;
        returning = false;
        // Makes updateState run on later frames, so the target is entered even when no further
        // event arrives.
        stateChanged = true;
        EventQueue.postEvent(6);
    }

    /**
     * Queues a direct return to a state whose items are still in place; it is not entered again.
     */
    public final void goToState(short target)
    {
        requestedState = target;
        nextState = 1;
        redrawRequested = true;
        // The target's update hook runs next, not its enter hook.
        enterDue = false;
        // Makes redraw keep the screen, since the state returned to still has its items in place.
        returning = true;
        EventQueue.postEvent(6);
    }

    /**
     * Ends Loading or Transition: switches on to the state they were heading to.
     */
    public final void closeState()
    {
        // Set before changeState so that the switch frame loads the target's data.
        switchPending = true;
        // Route 1, so the switch goes straight on and does not pass through Loading or Transition
        // again.
        changeState(pendingState, (short) 1);
    }

    public final void finishSwitch()
    {
        switchPending = false;
    }

    /**
     * Leaves the current state on the switch frame: runs its exit hook, and clears the screen
     * unless the switch returns to a state underneath or opens an overlay (4, 5, 6).
     */
    public final void redraw()
    {
        // Only the overlays 4, 5 and 6 have exit hooks.
        switch (state)
        {
            case 4:
                exitMessage();
                break;
            case 5:
                exitGameMenu();
                break;
            case 6:
                exitPause();
                break;
        }
        // Opening an overlay or returning keeps the items of the state beneath. Every other switch
        // clears the screen.
        if (!returning && requestedState != 4 && requestedState != 5 && requestedState != 6)
        {
            ScreenManager.resetState();
        }
    }

    /**
     * Enters the current state once after it was reached by changeState or closeState, and
     * updates it afterwards. Loading and Transition keep polling without events.
     */
    public final void updateState()
    {
        // The flag is read and cleared before the hook, so a switch queued inside an enter hook
        // sets a new enter for its own target.
        boolean enter = enterDue;
        if (enter)
        {
            enterDue = false;
            // Loading and Transition keep stateChanged, so they are updated on every frame until
            // closeState.
            if (state != 2 && state != 3)
            {
                stateChanged = false;
            }
        }
        // A state outside 2..28, including -1, runs no hook.
        switch (state)
        {
            case 2: if (enter) enterLoading(); else updateLoading(); break;
            case 3: if (enter) enterTransition(); else updateTransition(); break;
            case 4: if (enter) enterMessage(); else updateMessage(); break;
            case 5: if (enter) enterGameMenu(); else updateGameMenu(); break;
            case 6: if (enter) enterPause(); else updatePause(); break;
            case 7: if (enter) enterLinkScreen(); else updateLinkScreen(); break;
            case 8: if (enter) enterSoundPrompt(); else updateSoundPrompt(); break;
            case 9: if (enter) enterLogo(); else updateLogo(); break;
            case 10: if (enter) enterSplash(); else updateSplash(); break;
            case 11: if (enter) enterMainMenu(); else updateMainMenu(); break;
            case 12: if (enter) enterPlayMenu(); else updatePlayMenu(); break;
            case 13: if (enter) enterHelpMenu(); else updateHelpMenu(); break;
            case 14: if (enter) enterExtrasMenu(); else updateExtrasMenu(); break;
            case 15: if (enter) enterOptions(); else updateOptions(); break;
            case 16: if (enter) enterPageViewer(); else updatePageViewer(); break;
            case 17: if (enter) enterEntryViewer(); else updateEntryViewer(); break;
            case 18: if (enter) enterSlideViewer(); else updateSlideViewer(); break;
            case 19: if (enter) enterGuideViewer(); else updateGuideViewer(); break;
            case 20: if (enter) enterTopicList(); else updateTopicList(); break;
            case 21: if (enter) enterChapter(); else updateChapter(); break;
            case 22: if (enter) enterRound(); else updateRound(); break;
            case 23: if (enter) enterBoardIntro(); else updateBoardIntro(); break;
            case 24: if (enter) enterInfoPage(); else updateInfoPage(); break;
            case 25: if (enter) enterCredits(); else updateCredits(); break;
            case 26: if (enter) enterWardrobe(); else updateWardrobe(); break;
            case 27: if (enter) enterSlotEditor(); else updateSlotEditor(); break;
            case 28: if (enter) enterColorPicker(); else updateColorPicker(); break;
        }
    }

    public abstract void enterLoading();
    public abstract void updateLoading();

    public abstract void enterTransition();
    public abstract void updateTransition();

    public abstract void enterMessage();
    public abstract void updateMessage();
    public abstract void exitMessage();

    public abstract void enterGameMenu();
    public abstract void updateGameMenu();
    public abstract void exitGameMenu();

    public abstract void enterPause();
    public abstract void updatePause();
    public abstract void exitPause();

    public abstract void enterLinkScreen();
    public abstract void updateLinkScreen();

    public abstract void enterSoundPrompt();
    public abstract void updateSoundPrompt();

    public abstract void enterLogo();
    public abstract void updateLogo();

    public abstract void enterSplash();
    public abstract void updateSplash();

    public abstract void enterMainMenu();
    public abstract void updateMainMenu();

    public abstract void enterPlayMenu();
    public abstract void updatePlayMenu();

    public abstract void enterHelpMenu();
    public abstract void updateHelpMenu();

    public abstract void enterExtrasMenu();
    public abstract void updateExtrasMenu();

    public abstract void enterOptions();
    public abstract void updateOptions();

    public abstract void enterPageViewer();
    public abstract void updatePageViewer();

    public abstract void enterEntryViewer();
    public abstract void updateEntryViewer();

    public abstract void enterSlideViewer();
    public abstract void updateSlideViewer();

    public abstract void enterGuideViewer();
    public abstract void updateGuideViewer();

    public abstract void enterTopicList();
    public abstract void updateTopicList();

    public abstract void enterChapter();
    public abstract void updateChapter();

    public abstract void enterRound();
    public abstract void updateRound();

    public abstract void enterBoardIntro();
    public abstract void updateBoardIntro();

    public abstract void enterInfoPage();
    public abstract void updateInfoPage();

    public abstract void enterCredits();
    public abstract void updateCredits();

    public abstract void enterWardrobe();
    public abstract void updateWardrobe();

    public abstract void enterSlotEditor();
    public abstract void updateSlotEditor();

    public abstract void enterColorPicker();
    public abstract void updateColorPicker();
}
