/*
 * Drives the game's frame loop and holds the enter, update and exit code for each screen: loading,
 * menus, the dressing editors, the story rounds, text viewers, pause and message dialogs.
 * getInstance builds the single instance, and its constructor requests state 8. On each pass, run
 * ticks timers, lets the current state answer queued events, applies any switch marked by event 6
 * and renders, taking at least 20 ms per frame. Handlers share state through Config, Config2,
 * GameLogic and ItemSlots statics and move on with changeState, goToState or pushScreen. Overlays
 * nest through pushLevel and popLevel and through a three-slot frame stack that enterMessage and
 * exitMessage read.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class GameLoop extends AppMode implements Runnable
{
        /**
         * Canvas taken from CMIDlet.screen when the instance is built. It is used for every render
         * in run, for the screen height in enterLoading, and for the forced repaint when a round
         * ends with screen 85.
         */
        private static ScreenManager gameCanvas=null;
        /**
         * The single shared instance, created by the first getInstance call and returned by every
         * later one.
         */
        private static GameLoop instance=null;
        /**
         * Time taken at the start of the current pass of run. The 20 ms minimum frame length is
         * measured from it, so the work done in the pass counts toward the frame.
         */
        private static long lastFrameTime;
        /**
         * Sub-screen of the chapter and round screens. Only setSubScreen writes it, and only
         * outside state 5. enterChapter and updateRound switch on it. It is -1 until the first
         * sub-screen is set.
         */
        public static byte screenState=-1;
        /**
         * The value screenState had before the last setSubScreen call outside state 5. updateRound
         * sub-screen 5 reads it to tell a dress result (8) and a bonus result (11) apart from any
         * other origin, which goes on to the explanation.
         */
        private static byte previousScreenState=-1;
        public static int deferTaskId=-1;
        /**
         * Set once loading has finished, so that updateLoading calls Config2.removeMoreGamesEntry
         * a second time on a later frame. enterLoading clears loadingDone but not this flag, so
         * that extra call happens only the first time loading completes.
         */
        private static boolean linkEntryRechecked;
        /**
         * Set when ImageLoader stops loading during the loading state. Once it is true,
         * updateLoading shows the bar at its last frame and waits for event 37. enterLoading
         * clears it.
         */
        private static boolean loadingDone;
        /**
         * The seven saved arrays are parallel stacks indexed by overlay depth. pushLevel allocates
         * them once with three entries each and fills the entry at stackSize before incrementing.
         * popLevel decrements and reads the same entry back, so at most three levels can be
         * nested.
         */
        private static int[] savedSuspendedMasks;
        private static int[] savedLockingMasks;
        private static int[] savedTickingMasks;
        private static boolean[] savedMasksReplaced;
        private static int[] savedTaskPauseMasks;
        private static int[] savedHiddenMasks;
        private static int[] savedFocusIndexes;
        /**
         * Number of levels pushed by pushLevel and not yet popped. It is also the index of the
         * next free entry in the saved arrays.
         */
        private static int stackSize;
        /**
         * Depth whose pushLevel added the full-screen fill panel (item 81), or -1 when there is no
         * panel. popLevel removes the panel when it unwinds to this depth, so nested levels never
         * add a second one.
         */
        private static int fillPanelDepth=-1;
        /**
         * Up to three message frames, each three packed ints laid out as described at pushScreen.
         * Slots are created when first written and stay null until then, which stops the shifting
         * loop in exitMessage.
         */
        private int[][] frameStack=new int[3][];
        /**
         * Index of the frame whose values are loaded into Config, or -1 when no message frame is
         * active. pushScreen writes at frameStackTop+1 and enterMessage then moves the top onto
         * that frame.
         */
        private byte frameStackTop=-1;

        /**
         * Returns the single instance and builds it on first use. Because the constructor calls
         * changeState, the first call also requests the starting state, so it must come after
         * CMIDlet.screen is set.
         */
        public static GameLoop getInstance()
        {
                if (instance==null)
                {
                        instance=new GameLoop();
                }
                return instance;
        }

        /**
         * The canvas is copied before the first state is requested, so state code that reads
         * gameCanvas, such as the height check in enterLoading, finds it set.
         */
        private GameLoop()
        {
                gameCanvas=CMIDlet.screen;
                // The first state is 8, reached through the Loading state (route 2).
                changeState((short)8,(short)2);
        }

        /**
         * Runs one frame per pass until CMIDlet.state becomes 2. Nothing is done while the canvas is
         * paused except yielding.
         */
        public final void run()
        {
                while (CMIDlet.state!=2)
                {
                        // Each pass starts by yielding, so other threads get a turn even on passes
                        // that do nothing else.
                        Thread.yield();
                        lastFrameTime=System.currentTimeMillis();
                        if (!ScreenManager.paused)
                        {
                                if (EventQueue.hasPending())
                                {
                                        EventQueue.flushPending();
                                }
                                // Timers started with Ticker.startTask are advanced here, before
                                // any event test in this pass.
                                Ticker.tick();
                                // exitMessage sets endFrameRequested. Posting event 29 here is how
                                // the state that raised a message learns that it closed. That
                                // state then reads Config.messageTextId and Config.lastAction to
                                // see which message closed and whether key 17 or 18 closed it.
                                if (Config.endFrameRequested)
                                {
                                        EventQueue.postEvent(29);
                                }
                                // Event 0 carries key data, and isQueued(0, n) tests for one
                                // value. The list handlers map -1 to -4 to cursor moves, and 42 is
                                // tested here.
                                if (EventQueue.isActive(0))
                                {
                                        ScreenManager.handleSoftKeys();
                                        // The first test posts event 23 for this key. The second
                                        // clears the null events and opens the game menu only if
                                        // the current state maps to nav target 0.
                                        if (EventQueue.isQueued(0,42))
                                        {
                                                EventQueue.postEvent(23);
                                        }
                                        if (EventQueue.isQueued(0,42))
                                        {
                                                EventQueue.clearStarKeyPresses(0,42);
                                                if (getNavTarget()==0)
                                                {
                                                        Config.navPending=true;
                                                        Config.navTarget=0;
                                                }
                                        }
                                }
                                // Event 21 opens the menu that fits the current state. With
                                // nav target -1, navPending is set but no case matches, so it is
                                // simply cleared.
                                if (EventQueue.isActive(21))
                                {
                                        // Event 21 is removed at once so a single post asks for
                                        // the menu only once. getNavTarget then chooses which menu
                                        // fits the state being shown or entered.
                                        EventQueue.removeEvent(21);
                                        Config.navPending=true;
                                        Config.navTarget=getNavTarget();
                                        ScreenManager.resetClip();
                                }
                                // Navigation waits while state is 3 or while a switch (event 6) is
                                // pending. navPending stays set in that case, so the menu opens on
                                // a later frame once the switch has finished.
                                if ((Config.navPending) && (state!=3) && (!EventQueue.isActive(6)))
                                {
                                        Config.navPending=false;
                                        switch (Config.navTarget)
                                        {
                                                case 0:
                                                {
                                                        // gameMenuBackState is where the game menu returns, and
                                                        // pauseBackState is where pause returns.
                                                        Config.gameMenuBackState=state;
                                                        // Route 1 switches directly. Clearing
                                                        // redrawRequested makes the event 6 branch below
                                                        // render through renderFrame, and only if
                                                        // needsRedraw is set, instead of calling redraw().
                                                        changeState((short)5,(short)1);
                                                        redrawRequested=false;
                                                        break;
                                                }
                                                case 1:
                                                {
                                                        Config.pauseBackState=state;
                                                        changeState((short)6,(short)1);
                                                        redrawRequested=false;
                                                        break;
                                                }
                                        }
                                }
                                // Sound is serviced on every unpaused pass, whether or not any
                                // event arrived.
                                SoundPlayer.update();
                                // State, event and switch work runs only on frames with at least
                                // one active event or a state change. Idle frames go straight to
                                // rendering and throttling.
                                if ((EventQueue.hasAnyActive()) || (stateChanged))
                                {
                                        // While event 6 is active a switch is under way, so item
                                        // updates, event dispatch and updateState are all skipped
                                        // for this frame.
                                        if (!EventQueue.isActive(6))
                                        {
                                                // updateItems runs only when some slot has its
                                                // ticking bit set. pushLevel zeroes tickingMask for
                                                // frozen levels, so layers under a pause or game
                                                // menu stop updating until popLevel restores the
                                                // mask.
                                                if (ItemSlots.tickingMask!=0)
                                                {
                                                        ItemSlots.updateItems();
                                                }
                                                if (EventQueue.hasEvents())
                                                {
                                                        EventQueue.dispatchEvents();
                                                }
                                                // updateState runs after item updates and event
                                                // dispatch, so state code sees the results of both
                                                // in the same frame.
                                                updateState();
                                                // Event 29 is removed after updateState has had this
                                                // one chance to see it, so each closed message
                                                // reaches a single update pass. If updateState
                                                // itself started a switch (event 6), no redraw is
                                                // requested here and drawing is left to the switch
                                                // code.
                                                if (Config.endFrameRequested)
                                                {
                                                        if (!EventQueue.isActive(6))
                                                        {
                                                                ScreenManager.needsRedraw=true;
                                                        }
                                                        Config.endFrameRequested=false;
                                                        EventQueue.removeEvent(29);
                                                }
                                        }
                                        if (EventQueue.isActive(6))
                                        {
                                                // A switch with redrawRequested set draws through
                                                // redraw(). Otherwise the frame is rendered again
                                                // only if needsRedraw asks for it.
                                                if (redrawRequested)
                                                {
                                                        redraw();
                                                }
                                                else
                                                {
                                                        if (ScreenManager.needsRedraw)
                                                        {
                                                                gameCanvas.renderFrame(null);
                                                                gameCanvas.flushGraphics();
                                                        }
                                                }
                                                // Event 6 is removed before the switch is applied,
                                                // so the switch happens once.
                                                EventQueue.removeEvent(6);
                                                // nextState 1 switches directly. Any other value
                                                // sends the switch through state nextState (2 or
                                                // 3), which becomes requestedState, and remembers
                                                // the real target in pendingState.
                                                if (nextState!=1)
                                                {
                                                        boolean allowed=true;
                                                        if (nextState==3)
                                                        {
                                                                // For route 3, ImageLoader.prepareState decides
                                                                // whether the intermediate state may be used for
                                                                // requestedState. A false result turns the switch
                                                                // into a direct one.
                                                                allowed=ImageLoader.prepareState(requestedState,(short)3);
                                                        }
                                                        // Targets 7, 27 and 26 always take the requested
                                                        // route, whatever prepareState returned.
                                                        if ((requestedState==7) || (requestedState==27) || (requestedState==26))
                                                        {
                                                                allowed=true;
                                                        }
                                                        // Example: a switch to 27 on route 3 arrives with
                                                        // requestedState 27 and nextState 3. When allowed,
                                                        // pendingState becomes 27 and requestedState, then
                                                        // state, become 3. getNavTarget maps state 3 back to
                                                        // pendingState, so it still reports 27.
                                                        if (allowed)
                                                        {
                                                                pendingState=requestedState;
                                                                requestedState=nextState;
                                                                stateChanged=true;
                                                        }
                                                        else
                                                        {
                                                                // Falling back to route 1 leaves requestedState
                                                                // holding the real target, so state becomes that
                                                                // target directly.
                                                                nextState=1;
                                                        }
                                                }
                                                // previousState is never set to the intermediate
                                                // state 3. After a routed switch it still names the
                                                // state before it, which enterRound relies on when
                                                // testing 23 and updateRound when testing 5.
                                                if (state!=3)
                                                {
                                                        previousState=state;
                                                }
                                                state=requestedState;
                                                Thread.yield();
                                                // When switchPending is set, the data for the real
                                                // target is loaded: pendingState after a routed
                                                // switch, or the new state after a direct one.
                                                // finishSwitch then completes the switch.
                                                if (switchPending)
                                                {
                                                        if (nextState!=1)
                                                        {
                                                                ImageLoader.loadStateData(pendingState);
                                                        }
                                                        else
                                                        {
                                                                ImageLoader.loadStateData(state);
                                                        }
                                                        finishSwitch();
                                                }
                                        }
                                        // Any event still queued at this point is dropped, so a
                                        // handler must act on an event in the frame it arrives.
                                        EventQueue.clearAll();
                                }
                                // A pending redraw (needsRedraw) forces a render now. canRender is
                                // cleared first so the wait below lasts until the canvas reports
                                // the frame done.
                                if (ScreenManager.needsRedraw)
                                {
                                        ScreenManager.canRender=false;
                                        gameCanvas.renderFrame(null);
                                        gameCanvas.flushGraphics();
                                }
                                // Yields until canRender is true again. A render started above
                                // cleared it, so the loop does not go on before that frame is
                                // reported done.
                                while (!ScreenManager.canRender)
                                {
                                        Thread.yield();
                                }
                                // A garbage collection is forced whenever less than 10000 bytes
                                // are free, before the frame wait.
                                if (Runtime.getRuntime().freeMemory()<10000L)
                                {
                                        System.gc();
                                }
                                // keep each frame at least this many milliseconds long
                                long frameTimeTarget=20L;
                                // Example: a pass that took 7 ms yields for about 13 ms more. The
                                // first test ends the wait at once if the clock reads earlier than
                                // lastFrameTime.
                                while ((System.currentTimeMillis()-lastFrameTime>=0L) && (System.currentTimeMillis()-lastFrameTime<frameTimeTarget))
                                {
                                        Thread.yield();
                                }
                        }
                }
                // Reached only after CMIDlet.state is set to 2, for example from the main menu's exit
                // confirmation.
                CMIDlet.instance.destroyApp(false);
        }

        /**
         * Applies sub-screen sub. In state 5 it updates the game menu widgets and
         * Config.gameMenuStep. Otherwise it records sub as screenState (keeping the previous value)
         * and updates the round widgets, but only in state 22. Outside 22 the call just presets
         * screenState for the next state's enter method.
         */
        private void setSubScreen(byte sub)
        {
                // In state 5 the value is a game-menu step, not a round sub-screen, so screenState
                // and previousScreenState are left untouched.
                if (state==5)
                {
                        Config.gameMenuStep=sub;
                        switch (sub)
                        {
                                // Step 0 shows the focused option list and hides the dialog text,
                                // with only command 44 offered.
                                case 0:
                                {
                                        ListView list=(ListView)ScreenManager.findListView(ItemSlots.indexOfType((byte)7));
                                        list.setFocused(true);
                                        list.setVisible(true);
                                        ScreenManager.findTextItem(ItemSlots.indexOfType((byte)7),0).setVisible(false);
                                        ScreenManager.setSoftKeyIds(44,-1);
                                        return;
                                }
                                // Steps 1 and 2 hide the list and show the dialog text. Step 2
                                // sets the quit question, 80 past level 0 or 22 otherwise, with
                                // free dressing always getting 22, and offers commands 52 and 53.
                                // Step 1 keeps whatever text the dialog already had.
                                case 1:
                                case 2:
                                {
                                        ListView list=(ListView)ScreenManager.findListView(ItemSlots.indexOfType((byte)7));
                                        list.setFocused(false);
                                        list.setVisible(false);
                                        TextItem dialog=ScreenManager.findTextItem(ItemSlots.indexOfType((byte)7),0);
                                        dialog.setVisible(true);
                                        if (sub==2)
                                        {
                                                if ((Config.level>0) && (!Config.freeDressing))
                                                {
                                                        dialog.setResourceId(80);
                                                }
                                                else
                                                {
                                                        dialog.setResourceId(22);
                                                }
                                                ScreenManager.setSoftKeyIds(52,53);
                                        }
                                        break;
                                }
                        }
                        return;
                }
                previousScreenState=screenState;
                screenState=sub;
                switch (state)
                {
                        case 22:
                        {
                                switch (sub)
                                {
                                        // Sub-screen 0 introduces the level, taking both texts
                                        // from levelIntros and levelTitles indexed by
                                        // Config.level.
                                        case 0:
                                        {
                                                if (ItemSlots.containsType(13))
                                                {
                                                        ItemSlots.removeItem((byte)13);
                                                }
                                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)14),2).setVisible(true);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(GameTables.levelIntros[Config.level]);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),1).setFont((byte)4);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),1).setResourceId(GameTables.levelTitles[Config.level]);
                                                // moveBy is relative, so offsets add up across
                                                // sub-screens. At level 3, sub-screen 0 shifts
                                                // effect 0 by +4 and sub-screen 7 shifts it by -4,
                                                // which brings it back to where it was over one
                                                // stage.
                                                if (Config.level==3)
                                                {
                                                        ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)11),0).setIndex(30,false);
                                                        ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)11),0).moveBy(4,0);
                                                }
                                                else
                                                {
                                                        ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)11),0).setIndex(29,false);
                                                        ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)11),0).moveBy(-4,0);
                                                }
                                                ScreenManager.setSoftKeyIds(41,57);
                                                return;
                                        }
                                        case 1:
                                        {
                                                if (ItemSlots.containsType(13))
                                                {
                                                        ItemSlots.removeItem((byte)13);
                                                }
                                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)14),2).setVisible(true);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setFont((byte)7);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(GameTables.stageTexts[Config.stageIndex][0]);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),1).setText("".getBytes());
                                                if (Config.level==3)
                                                {
                                                        ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)11),0).setIndex(30,false);
                                                        return;
                                                }
                                                return;
                                        }
                                        case 2:
                                        {
                                                if (ItemSlots.containsType(16))
                                                {
                                                        ItemSlots.removeItem((byte)16);
                                                        int textBox=ItemSlots.indexOfType((byte)14);
                                                        ScreenManager.findTextItem(textBox,1).setResourceId(65);
                                                }
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setFont((byte)3);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(GameTables.stageTexts[Config.stageIndex][1]);
                                                ScreenManager.setSoftKeyIds(41,57);
                                                return;
                                        }
                                        // Sub-screen 3 opens the answer list as Config2 mode 8.
                                        // Its saved cursor is forced to 0 first, so each question
                                        // starts on the first answer.
                                        case 3:
                                        {
                                                int textBox=ItemSlots.indexOfType((byte)14);
                                                ScreenManager.findTextItem(textBox,1).setFont((byte)3);
                                                ScreenManager.findTextItem(textBox,1).setResourceId(261);
                                                ScreenManager.findTextItem(textBox,0).setResourceId(65);
                                                Config2.savedCursors[8]=0;
                                                Config2.setMode(8);
                                                ScreenManager.setSoftKeyIds(44,43);
                                                return;
                                        }
                                        // Sub-screen 4 shows the reply to the chosen answer,
                                        // column 1 of its stageAnswers row. updateRound sets
                                        // selectedAnswer just before it switches here.
                                        case 4:
                                        {
                                                if (ItemSlots.containsType(16))
                                                {
                                                        ItemSlots.removeItem((byte)16);
                                                }
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(GameTables.stageAnswers[Config.stageIndex][GameLogic.selectedAnswer][1]);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),1).setText("".getBytes());
                                                ScreenManager.setSoftKeyIds(41,57);
                                                return;
                                        }
                                        case 5:
                                        {
                                                // Commands are offered only when no points gain
                                                // and no meter change are pending.
                                                if ((GameLogic.pointsGained==0) && (GameLogic.meterChange==0))
                                                {
                                                        ScreenManager.setSoftKeyIds(41,57);
                                                }
                                                else
                                                {
                                                        ScreenManager.setSoftKeyIds(-1,57);
                                                }
                                                // Any earlier animation timer is cancelled before a
                                                // new one is scheduled, so one timer at a time
                                                // drives the meter. Events 45 with data 0 and 1 are
                                                // handled in updateRound sub-screen 5.
                                                if (GameLogic.animationTimerId>=0)
                                                {
                                                        Ticker.cancelTask(GameLogic.animationTimerId);
                                                        GameLogic.animationTimerId=-1;
                                                }
                                                GameLogic.tickCounter=0;
                                                // The meter item 13 is added again and effect 2 is
                                                // hidden while the animation runs. Sub-screens 6, 9,
                                                // 11 and 12 remove the meter again.
                                                ItemSlots.addItem((byte)13);
                                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)14),2).setVisible(false);
                                                GameLogic.animationTimerId=Ticker.scheduleEventWithArg(300,45,0,false);
                                                Ticker.startTask(GameLogic.animationTimerId);
                                                return;
                                        }
                                        // Sub-screen 6 shows the answer's explanation, column 2 of
                                        // the same stageAnswers row.
                                        case 6:
                                        {
                                                if (ItemSlots.containsType(13))
                                                {
                                                        ItemSlots.removeItem((byte)13);
                                                }
                                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)14),2).setVisible(true);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(GameTables.stageAnswers[Config.stageIndex][GameLogic.selectedAnswer][2]);
                                                return;
                                        }
                                        // Sub-screen 7 introduces the dressing task from
                                        // dressTexts column 0, hides item 11's effect 1 and sets
                                        // effect 0 to frame 29.
                                        case 7:
                                        {
                                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)11),1).setVisible(false);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(GameTables.dressTexts[Config.stageIndex][0]);
                                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)11),0).setIndex(29,false);
                                                if (Config.level==3)
                                                {
                                                        ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)11),0).moveBy(-4,0);
                                                        return;
                                                }
                                                return;
                                        }
                                        // Sub-screen 8 reports the dress result: dressTexts column
                                        // 1 when the outfit matches the stage, column 2 otherwise.
                                        case 8:
                                        {
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(GameLogic.isOutfitMatched(Config.stageIndex) ? GameTables.dressTexts[Config.stageIndex][1] : GameTables.dressTexts[Config.stageIndex][2]);
                                                return;
                                        }
                                        // Sub-screen 9 introduces the level's bonus from
                                        // bonusIntros and bonusTitles. Sub-screen 10 then shows
                                        // the task from bonusTasks with the same title.
                                        case 9:
                                        {
                                                if (ItemSlots.containsType(13))
                                                {
                                                        ItemSlots.removeItem((byte)13);
                                                }
                                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)14),2).setVisible(true);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(GameTables.bonusIntros[Config.level]);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),1).setResourceId(GameTables.bonusTitles[Config.level]);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),1).truncate((byte)0);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),1).setFont((byte)4);
                                                return;
                                        }
                                        case 10:
                                        {
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(GameTables.bonusTasks[Config.level]);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),1).setResourceId(GameTables.bonusTitles[Config.level]);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),1).truncate((byte)0);
                                                return;
                                        }
                                        // Sub-screen 11 reports the bonus result. Bonus stages
                                        // come after the story stages in the shared tables, so the
                                        // outfit test uses row storyStageCount+bonusIndex while
                                        // bonusResults is indexed by bonusIndex alone.
                                        case 11:
                                        {
                                                if (ItemSlots.containsType(13))
                                                {
                                                        ItemSlots.removeItem((byte)13);
                                                }
                                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)14),2).setVisible(true);
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(GameLogic.isOutfitMatched(GameTables.storyStageCount+Config.bonusIndex) ? GameTables.bonusResults[Config.bonusIndex][0] : GameTables.bonusResults[Config.bonusIndex][1]);
                                                return;
                                        }
                                        case 12:
                                        {
                                                if (ItemSlots.containsType(13))
                                                {
                                                        ItemSlots.removeItem((byte)13);
                                                }
                                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)14),2).setVisible(true);
                                                int endingTextId=0;
                                                // styleMeter is banded against meterLow and
                                                // meterHigh: below low, within low..high
                                                // inclusive, or above high. Each band picks one
                                                // message.
                                                if (GameLogic.styleMeter<GameLogic.meterLow)
                                                {
                                                        endingTextId=303;
                                                }
                                                else if ((GameLogic.styleMeter>=GameLogic.meterLow) && (GameLogic.styleMeter<=GameLogic.meterHigh))
                                                {
                                                        endingTextId=302;
                                                }
                                                else if (GameLogic.styleMeter>GameLogic.meterHigh)
                                                {
                                                        endingTextId=301;
                                                }
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(endingTextId);
                                                ScreenManager.setSoftKeyIds(41,-1);
                                                return;
                                        }
                                        // Sub-screen 13 uses the same bands as 12 but with other
                                        // ids: below low gives 309, within the band 308 and above
                                        // high 310. It offers only command 57.
                                        case 13:
                                        {
                                                int endingTextId=0;
                                                if (GameLogic.styleMeter<GameLogic.meterLow)
                                                {
                                                        endingTextId=309;
                                                }
                                                else if ((GameLogic.styleMeter>=GameLogic.meterLow) && (GameLogic.styleMeter<=GameLogic.meterHigh))
                                                {
                                                        endingTextId=308;
                                                }
                                                else if (GameLogic.styleMeter>GameLogic.meterHigh)
                                                {
                                                        endingTextId=310;
                                                }
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(endingTextId);
                                                ScreenManager.setSoftKeyIds(-1,57);
                                                return;
                                        }
                                        default:
                                                return;
                                }
                        }
                        default:
                                break;
                }
        }

        /**
         * Wardrobe list (Menu mode 10). The current outfit's images are loaded and its items
         * shown.
         */
        public final void enterWardrobe()
        {
                Config2.setMode(10);
                GameLogic.loadSlotImages();
                GameLogic.showSlotItems();
                ScreenManager.setSoftKeyIds(44,47);
        }

        public final void updateWardrobe()
        {
                // Key data -1 and -2 move the list cursor. Each handled action returns, so at most
                // one is processed per frame.
                if (EventQueue.isQueued(0,-1))
                {
                        Config2.movePrev();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Config2.moveNext();
                        return;
                }
                // Event 17 opens the slot editor for the highlighted entry.
                if (EventQueue.isActive(17))
                {
                        TextItem item=ScreenManager.findTextItem(ItemSlots.indexOfType((byte)78),Config2.cursor);
                        // Maps the chosen item code to an equipment slot 0–5. Codes 69 and 68 also
                        // make that slot's stored colour the active one.
                        switch (item.resourceId)
                        {
                                case 69:
                                {
                                        Config.activeSlot=1;
                                        Config.activeColor=Config.slotColors[1];
                                        break;
                                }
                                case 68:
                                {
                                        Config.activeSlot=2;
                                        Config.activeColor=Config.slotColors[0];
                                        break;
                                }
                                case 67:
                                {
                                        Config.activeSlot=5;
                                        break;
                                }
                                case 71:
                                {
                                        Config.activeSlot=3;
                                        break;
                                }
                                case 72:
                                {
                                        Config.activeSlot=4;
                                        break;
                                }
                                case 70:
                                {
                                        Config.activeSlot=0;
                                        break;
                                }
                        }
                        // An entry code missing from the switch leaves activeSlot as it was, and
                        // the slot editor still opens (state 27).
                        changeState((short)27,(short)3);
                        return;
                }
                // Event 18 leaves the wardrobe. Free dressing first asks with screen 297 whether
                // to save. Otherwise leaving acts only when the stage's screen entry is 26, and
                // the key is ignored on stages that end on another screen.
                if (EventQueue.isActive(18))
                {
                        if (Config.freeDressing)
                        {
                                pushScreen((byte)1,297);
                                setMessageKeys(52,53);
                                return;
                        }
                        if (Config.bonusRound)
                        {
                                // During a bonus round, the stage's table entry (26 for this
                                // screen) decides whether leaving here completes the stage.
                                // meterChange depends on whether the outfit matches.
                                if (GameTables.stageScreens[GameTables.storyStageCount+Config.bonusIndex]==26)
                                {
                                        // Bonus stages give no points: meterChange is 1 for a
                                        // match and 0 otherwise. Story stages, below, give 3
                                        // points and +1 for a match, or no points and -1
                                        // otherwise.
                                        if (GameLogic.isOutfitMatched(GameTables.storyStageCount+Config.bonusIndex))
                                        {
                                                GameLogic.meterChange=1;
                                        }
                                        else
                                        {
                                                GameLogic.meterChange=0;
                                        }
                                        GameLogic.pointsGained=0;
                                        changeState((short)22,(short)3);
                                        return;
                                }
                        }
                        else
                        {
                                if (GameTables.stageScreens[Config.stageIndex]==26)
                                {
                                        if (GameLogic.isOutfitMatched(Config.stageIndex))
                                        {
                                                GameLogic.meterChange=1;
                                                GameLogic.pointsGained=3;
                                        }
                                        else
                                        {
                                                GameLogic.meterChange=-1;
                                                GameLogic.pointsGained=0;
                                        }
                                        changeState((short)22,(short)3);
                                        return;
                                }
                        }
                }
                else
                {
                        if (EventQueue.isActive(29))
                        {
                                // Screen 297 asks whether to save the outfit. Confirming (17)
                                // saves the outfit first. Menu mode 9's saved cursor then points
                                // at the new entry only while fewer than 20 are stored.
                                if (Config.messageTextId==297)
                                {
                                        if (Config.lastAction==17)
                                        {
                                                GameLogic.saveOutfit();
                                                if (GameLogic.savedOutfitCount<20)
                                                {
                                                        Config2.savedCursors[9]=GameLogic.savedOutfitCount-1;
                                                }
                                        }
                                        // Whatever key closed screen 297, slot states and colours
                                        // are reset and the topic list (state 20) opens again.
                                        GameLogic.clearSlotStates();
                                        GameLogic.resetSlotColors();
                                        changeState((short)20,(short)3);
                                }
                        }
                }
        }

        public final void enterSlotEditor()
        {
                // The editor adds item 79, shows the outfit, then loads the images for the active
                // slot only.
                ItemSlots.addItem((byte)79);
                GameLogic.loadSlotImages();
                GameLogic.showSlotItems();
                GameLogic.loadSlotItemImages(Config.activeSlot);
                // Slots 1 and 2 are the ones with stored colours, so only they get the extra
                // command 73. Every other slot shows command 59 alone.
                if ((Config.activeSlot==2) || (Config.activeSlot==1))
                {
                        ScreenManager.setSoftKeyIds(73,59);
                }
                else
                {
                        ScreenManager.setSoftKeyIds(-1,59);
                }
                // A slot with state -1 is stepped once with selectNext before the editor is used.
                if (Config.slotStates[Config.activeSlot]==-1)
                {
                        GameLogic.selectNext(Config.activeSlot);
                }
        }

        public final void updateSlotEditor()
        {
                // Event 17 opens the colour picker (state 28) for whichever slot is active.
                if (EventQueue.isActive(17))
                {
                        changeState((short)28,(short)3);
                        return;
                }
                // Key data -3 and -4 step the slot's choice back and forward. For slots 1 and 2,
                // command 73 is hidden while the slot state is -1 and shown otherwise, so it is
                // offered only when the slot holds a choice.
                if (EventQueue.isQueued(0,-3))
                {
                        GameLogic.selectPrevious(Config.activeSlot);
                        if ((Config.activeSlot==2) || (Config.activeSlot==1))
                        {
                                if (Config.slotStates[Config.activeSlot]==-1)
                                {
                                        ScreenManager.setSoftKeyIds(-1,59);
                                }
                                else
                                {
                                        ScreenManager.setSoftKeyIds(73,59);
                                }
                                return;
                        }
                }
                else if (EventQueue.isQueued(0,-4))
                {
                        GameLogic.selectNext(Config.activeSlot);
                        if ((Config.activeSlot==2) || (Config.activeSlot==1))
                        {
                                if (Config.slotStates[Config.activeSlot]==-1)
                                {
                                        ScreenManager.setSoftKeyIds(-1,59);
                                }
                                else
                                {
                                        ScreenManager.setSoftKeyIds(73,59);
                                }
                                return;
                        }
                }
                else if (EventQueue.isActive(18))
                {
                        // Event 18 leaves the editor. A stage whose screen entry is 27 ends here
                        // with the usual scoring. Any other case, free dressing included, returns
                        // to the wardrobe (26).
                        if ((Config.bonusRound) && (!Config.freeDressing))
                        {
                                // Table value 27 marks this screen as the one that ends the
                                // bonus round. Otherwise, leaving returns to the wardrobe
                                // (26).
                                if (GameTables.stageScreens[GameTables.storyStageCount+Config.bonusIndex]==27)
                                {
                                        if (GameLogic.isOutfitMatched(GameTables.storyStageCount+Config.bonusIndex))
                                        {
                                                GameLogic.meterChange=1;
                                        }
                                        else
                                        {
                                                GameLogic.meterChange=0;
                                        }
                                        GameLogic.pointsGained=0;
                                        changeState((short)22,(short)3);
                                }
                                else
                                {
                                        changeState((short)26,(short)3);
                                }
                        }
                        else
                        {
                                if ((GameTables.stageScreens[Config.stageIndex]==27) && (!Config.freeDressing))
                                {
                                        if (GameLogic.isOutfitMatched(Config.stageIndex))
                                        {
                                                GameLogic.meterChange=1;
                                                GameLogic.pointsGained=3;
                                        }
                                        else
                                        {
                                                GameLogic.meterChange=-1;
                                                GameLogic.pointsGained=0;
                                        }
                                        changeState((short)22,(short)3);
                                }
                                else
                                {
                                        changeState((short)26,(short)3);
                                }
                        }
                }
        }

        /**
         * The colour picker starts on the group of the colour currently stored for the slot being
         * edited (slotColors[0] for slot 2, slotColors[1] for slot 1).
         */
        public final void enterColorPicker()
        {
                // Menu mode 11 is the colour list, and the outfit is shown behind it. plainColor
                // is worked out from the stored colour of the slot being edited.
                Config2.setMode(11);
                GameLogic.loadSlotImages();
                GameLogic.showSlotItems();
                if (Config.activeSlot==2)
                {
                        Config.plainColor=GameLogic.isPlainColor(Config.slotColors[0]);
                }
                else
                {
                        Config.plainColor=GameLogic.isPlainColor(Config.slotColors[1]);
                }
                ScreenManager.needsRedraw=true;
                ScreenManager.setSoftKeyIds(-1,59);
        }

        public final void updateColorPicker()
        {
                // Every direction key moves the cursor and previews that colour at once, so the
                // outfit shows each colour as the cursor reaches it.
                if (EventQueue.isQueued(0,-1))
                {
                        Config2.moveUp();
                        GameLogic.previewColor(Config2.cursor);
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Config2.moveDown();
                        GameLogic.previewColor(Config2.cursor);
                        return;
                }
                if (EventQueue.isQueued(0,-3))
                {
                        Config2.movePrev();
                        GameLogic.previewColor(Config2.cursor);
                        return;
                }
                if (EventQueue.isQueued(0,-4))
                {
                        Config2.moveNext();
                        GameLogic.previewColor(Config2.cursor);
                        return;
                }
                if (EventQueue.isActive(18))
                {
                        // The picked colour is stored for slot 2 or slot 1 only; other slots
                        // record just activeColor.
                        Config.activeColor=Config2.cursor;
                        if (Config.activeSlot==2)
                        {
                                Config.slotColors[0]=Config2.cursor;
                        }
                        if (Config.activeSlot==1)
                        {
                                Config.slotColors[1]=Config2.cursor;
                        }
                        // Leaving through a stage whose screen entry is 28 ends the stage with the
                        // usual scoring. Otherwise the picker returns to the slot editor (27).
                        if ((Config.bonusRound) && (!Config.freeDressing))
                        {
                                // Table value 28 marks the colour picker as the screen that ends
                                // the bonus round.
                                if (GameTables.stageScreens[GameTables.storyStageCount+Config.bonusIndex]==28)
                                {
                                        if (GameLogic.isOutfitMatched(GameTables.storyStageCount+Config.bonusIndex))
                                        {
                                                GameLogic.meterChange=1;
                                        }
                                        else
                                        {
                                                GameLogic.meterChange=0;
                                        }
                                        GameLogic.pointsGained=0;
                                        changeState((short)22,(short)3);
                                }
                                else
                                {
                                        changeState((short)27,(short)3);
                                }
                        }
                        else
                        {
                                if ((GameTables.stageScreens[Config.stageIndex]==28) && (!Config.freeDressing))
                                {
                                        if (GameLogic.isOutfitMatched(Config.stageIndex))
                                        {
                                                GameLogic.meterChange=1;
                                                GameLogic.pointsGained=3;
                                        }
                                        else
                                        {
                                                GameLogic.meterChange=-1;
                                                GameLogic.pointsGained=0;
                                        }
                                        changeState((short)22,(short)3);
                                }
                                else
                                {
                                        changeState((short)27,(short)3);
                                }
                        }
                }
        }

        public final void enterTransition()
        {
                // Marks the transition as running, requests a redraw, collects garbage before
                // loading starts and opens image group 2.
                Config.transitionRunning=true;
                ScreenManager.needsRedraw=true;
                System.gc();
                ImageLoader.beginGroup(2);
        }

        public final void updateTransition()
        {
                // Polls each frame until ImageLoader stops loading, then closes the state and
                // undoes enterTransition: loader closed, flag cleared, group 2 ended, memory
                // collected.
                if (!ImageLoader.isLoading())
                {
                        closeState();
                        ImageLoader.closeLoader();
                        Config.transitionRunning=false;
                        ImageLoader.endGroup(2);
                        System.gc();
                }
        }

        public final void enterLoading()
        {
                ScreenManager.showLabels=false;
                int screenH=gameCanvas.getHeight();
                // Screens shorter than 160 px scroll the 160 px layout up by the shortfall. For
                // example, a 128 px screen adds -32 to labelY.
                if (screenH<160)
                {
                        ScreenManager.labelY+=screenH-160;
                }
                // Items and the image loader are reset and Painter.loadState runs before the
                // target state's data starts loading in group 2.
                ItemSlots.reset();
                ImageLoader.init();
                Painter.loadState();
                ImageLoader.beginGroup(2);
                ImageLoader.prepareState(pendingState,(short)2);
                // Progress item 1 is locked and suspended so it does not animate on its own.
                // updateLoading sets its frame directly.
                ItemSlots.addItem((byte)1);
                ItemSlots.setLocking((byte)1,true);
                ItemSlots.setSuspended(ItemSlots.indexOfType((byte)1),true);
                // A repeating 100 ms timer posts event 27. The bar moves only on frames where that
                // event fired, so it advances at most one frame per tick.
                Config.stateTimerId=Ticker.scheduleEvent(100,27,true);
                Ticker.startTask(Config.stateTimerId);
                loadingDone=false;
                // stateChanged makes run process the next frame even though no event is queued
                // yet.
                stateChanged=true;
        }

        public final void updateLoading()
        {
                try
                {
                        boolean timerTicked=false;
                        if (EventQueue.isActive(27))
                        {
                                timerTicked=true;
                        }
                        if ((!linkEntryRechecked) && (loadingDone))
                        {
                                Config2.removeMoreGamesEntry();
                                linkEntryRechecked=true;
                        }
                        if (!EventQueue.isActive(37))
                        {
                                short position=ItemSlots.getPosition((byte)1);
                                // Example: 30 of 60 images loaded is 50 percent. With an 11-frame
                                // bar that is 50*10/100 = frame 5, and once loadingDone forces 100
                                // it is the last frame, 10. totalCount must be nonzero, and any
                                // exception here is swallowed by the catch below, ending this
                                // call.
                                int loadPercent=ImageLoader.loadedCount*100/ImageLoader.totalCount;
                                if (loadingDone)
                                {
                                        loadPercent=100;
                                }
                                loadPercent=loadPercent*(ImageLoader.getFrameCount(1)-1)/100;
                                if (loadPercent!=position)
                                {
                                        // When the bar lags and event 27 did not fire, the method
                                        // returns before the completion check. Loading is
                                        // therefore marked done only on a frame where the bar is
                                        // current or the timer ticked.
                                        if (!timerTicked)
                                        {
                                                Thread.yield();
                                                return;
                                        }
                                        ItemSlots.setItemPosition((byte)1,loadPercent);
                                }
                                // Loading is finished, so the group is closed and the repeating
                                // timer is replaced by a one-shot 1000 ms timer. removeMoreGamesEntry runs
                                // once more on the next frame through linkEntryRechecked.
                                if ((!loadingDone) && (!ImageLoader.isLoading()))
                                {
                                        ImageLoader.endGroup(2);
                                        loadingDone=true;
                                        Ticker.cancelTask(Config.stateTimerId);
                                        Config.stateTimerId=Ticker.scheduleEvent(1000,37,false);
                                        Ticker.startTask(Config.stateTimerId);
                                        Config2.removeMoreGamesEntry();
                                }
                        }
                        else
                        {
                                // Event 37 arrives 1000 ms after loading finished. The timer is
                                // dropped and the state is closed together with the loader.
                                Ticker.cancelTask(Config.stateTimerId);
                                Config.stateTimerId=-1;
                                closeState();
                                ImageLoader.closeLoader();
                        }
                }
                catch (Throwable ex)
                {
                }
        }

        public final void enterSoundPrompt()
        {
                ItemSlots.addItem((byte)2);
                ScreenManager.showLabels=true;
                ScreenManager.setSoftKeyIds(52,53);
        }

        public final void updateSoundPrompt()
        {
                // Either answer moves on to state 10. Event 17 sets playbackMode 1 and event 18
                // sets mode 0.
                if ((EventQueue.isActive(17)) || (EventQueue.isActive(18)))
                {
                        if (EventQueue.isActive(17))
                        {
                                SoundPlayer.playbackMode=1;
                        }
                        else
                        {
                                SoundPlayer.playbackMode=0;
                        }
                        changeState((short)10,(short)3);
                }
        }

        public final void enterLogo()
        {
                ItemSlots.addItem((byte)4);
                ScreenManager.showLabels=false;
                // A one-shot 1000 ms timer posts event 37, which updateLogo waits for before
                // switching to state 10.
                Config.stateTimerId=Ticker.scheduleEvent(1000,37,false);
                Ticker.startTask(Config.stateTimerId);
        }

        public final void updateLogo()
        {
                if (EventQueue.isActive(37))
                {
                        Ticker.cancelTask(Config.stateTimerId);
                        Config.stateTimerId=-1;
                        changeState((short)10,(short)3);
                }
        }

        public final void enterSplash()
        {
                ItemSlots.addItem((byte)3);
                // Sound 0 starts with the splash, and a one-shot 7000 ms timer posts event 37.
                SoundPlayer.startSound(0,(byte)1,-1);
                ScreenManager.showLabels=false;
                Config.stateTimerId=Ticker.scheduleEvent(7000,37,false);
                Ticker.startTask(Config.stateTimerId);
        }

        public final void updateSplash()
        {
                // Any key (event 0) ends the splash before the timer does. The timer is cancelled
                // either way before state 11 is requested.
                if ((EventQueue.isActive(37)) || (EventQueue.isActive(0)))
                {
                        Ticker.cancelTask(Config.stateTimerId);
                        Config.stateTimerId=-1;
                        changeState((short)11,(short)3);
                }
        }

        public final void enterMainMenu()
        {
                ScreenManager.showLabels=true;
                ItemSlots.addItem((byte)5);
                Config2.setMode(0);
                ScreenManager.setSoftKeyIds(44,-1);
        }

        public final void updateMainMenu()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Config2.movePrev();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Config2.moveNext();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        // The action follows the resource id of the highlighted entry, not its
                        // position in the list. An id with no case here does nothing.
                        TextItem item=ScreenManager.findTextItem(ItemSlots.indexOfType((byte)6),Config2.cursor);
                        switch (item.resourceId)
                        {
                                case 42:
                                {
                                        changeState((short)12,(short)3);
                                        break;
                                }
                                case 38:
                                {
                                        SoundPlayer.stop();
                                        changeState((short)7,(short)3);
                                        break;
                                }
                                case 37:
                                {
                                        // Entries 37 and 35 raise confirmation screens 20 and 19
                                        // with commands 52 and 53. Their answers come back below
                                        // as event 29.
                                        pushScreen((byte)0,20);
                                        setMessageKeys(52,53);
                                        return;
                                }
                                case 35:
                                {
                                        pushScreen((byte)0,19);
                                        setMessageKeys(52,53);
                                        break;
                                }
                                case 34:
                                {
                                        changeState((short)25,(short)3);
                                        break;
                                }
                                case 33:
                                {
                                        changeState((short)14,(short)3);
                                        break;
                                }
                                case 32:
                                {
                                        changeState((short)15,(short)3);
                                        break;
                                }
                        }
                        return;
                }
                if (EventQueue.isActive(29))
                {
                        if (Config.lastAction==17)
                        {
                                if (Config.messageTextId==19)
                                {
                                        // Confirming screen 19 ends the while loop in run at its
                                        // next check.
                                        CMIDlet.state=2;
                                        return;
                                }
                                if (Config.messageTextId==20)
                                {
                                        // Confirming screen 20 resets GameLogic, the intro flag
                                        // and the saved outfits, saves that through Painter,
                                        // resets the saved-outfit cursor, and shows screen 21 with
                                        // the single command 45.
                                        GameLogic.resetAll();
                                        GameLogic.introShown=0;
                                        GameLogic.clearSavedOutfits();
                                        Painter.saveState();
                                        Config2.savedCursors[9]=0;
                                        pushScreen((byte)0,21);
                                        setMessageKeys(45,-1);
                                }
                        }
                        else
                        {
                                if ((Config.lastAction==18) && (Config.messageTextId==20))
                                {
                                        ScreenManager.setLabelsVisible(true);
                                        goToState(Config.backState);
                                }
                        }
                }
        }

        public final void enterPlayMenu()
        {
                ItemSlots.addItem((byte)5);
                Config2.setMode(1);
                ScreenManager.setSoftKeyIds(44,43);
        }

        public final void updatePlayMenu()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Config2.movePrev();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Config2.moveNext();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        TextItem item=ScreenManager.findTextItem(ItemSlots.indexOfType((byte)6),Config2.cursor);
                        switch (item.resourceId)
                        {
                                case 7:
                                {
                                        // Free dressing: topicMode 5 makes state 20 list the saved
                                        // outfits (Config2 mode 9) from the first entry, with slot
                                        // states cleared.
                                        Config.topicMode=5;
                                        Config2.savedCursors[9]=0;
                                        Config.freeDressing=true;
                                        GameLogic.clearSlotStates();
                                        changeState((short)20,(short)3);
                                        break;
                                }
                                case 1:
                                {
                                        changeState((short)13,(short)3);
                                        break;
                                }
                                case 0:
                                {
                                        // The first play shows the intro. setSubScreen(0) presets
                                        // screenState for enterChapter.
                                        if (GameLogic.introShown==0)
                                        {
                                                GameLogic.introShown=1;
                                                setSubScreen((byte)0);
                                                changeState((short)21,(short)3);
                                                return;
                                        }
                                        // With progress past level 0, screen 84 asks first, and
                                        // its answer arrives below as event 29.
                                        if (Config.level>0)
                                        {
                                                pushScreen((byte)0,84);
                                                setMessageKeys(52,53);
                                                return;
                                        }
                                        changeState((short)23,(short)3);
                                        break;
                                }
                        }
                        return;
                }
                if (EventQueue.isActive(18))
                {
                        // Leaving zeroes the saved cursor of the current mode before returning to
                        // state 11.
                        Config2.savedCursors[Config2.mode]=0;
                        changeState((short)11,(short)3);
                        return;
                }
                if (EventQueue.isActive(29))
                {
                        // Screen 84 is the only message raised in this method. Key 18 resets
                        // GameLogic before the board intro, and key 17 keeps the current progress.
                        // Both go on to state 23.
                        if (Config.lastAction!=17)
                        {
                                if (Config.lastAction==18)
                                {
                                        GameLogic.resetAll();
                                }
                        }
                        changeState((short)23,(short)3);
                }
        }

        /**
         * Builds the chapter screen for screenState, which setSubScreen set before the switch.
         * Cases 2 and 3 add the style meter (type 13) showing 2 points.
         */
        public final void enterChapter()
        {
                ItemSlots.addItem((byte)5);
                int textBox=ItemSlots.addItem((byte)14);
                ItemSlots.addItem((byte)11);
                switch (screenState)
                {
                        case 0:
                        {
                                ScreenManager.findTextItem(textBox,0).setResourceId(262);
                                break;
                        }
                        case 1:
                        {
                                ScreenManager.findTextItem(textBox,0).setResourceId(263);
                                break;
                        }
                        case 2:
                        {
                                ItemSlots.addItem((byte)13);
                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)14),2).setVisible(false);
                                ItemSlots.addItem((byte)12);
                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(264);
                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)13),3).setResourceId(-1);
                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)13),4).setResourceId(-1);
                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)13),1).setText(ByteCodec.intToDecimalBytes(2));
                                break;
                        }
                        case 3:
                        {
                                ItemSlots.addTypedItem();
                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)14),2).setVisible(false);
                                ItemSlots.addItem((byte)12);
                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)14),0).setResourceId(265);
                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)13),3).setResourceId(-1);
                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)13),4).setResourceId(-1);
                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)13),1).setText(ByteCodec.intToDecimalBytes(2));
                                break;
                        }
                }
                ScreenManager.setSoftKeyIds(41,54);
        }

        public final void updateChapter()
        {
                if (EventQueue.isActive(17))
                {
                        // Event 17 steps through sub-screens 0 to 3 by presetting screenState and
                        // entering state 21 again, which rebuilds the screen from enterChapter.
                        // After 3 the board intro (23) follows.
                        switch (screenState)
                        {
                                case 0:
                                {
                                        setSubScreen((byte)1);
                                        changeState((short)21,(short)3);
                                        break;
                                }
                                case 1:
                                {
                                        setSubScreen((byte)2);
                                        changeState((short)21,(short)3);
                                        break;
                                }
                                case 2:
                                {
                                        setSubScreen((byte)3);
                                        changeState((short)21,(short)3);
                                        break;
                                }
                                case 3:
                                {
                                        changeState((short)23,(short)3);
                                        break;
                                }
                        }
                }
                // Event 18 skips the rest of the chapter from any step and goes to the board
                // intro.
                if (EventQueue.isActive(18))
                {
                        changeState((short)23,(short)3);
                }
        }

        public final void enterBoardIntro()
        {
                ItemSlots.addItem((byte)5);
                ItemSlots.addItem((byte)15);
                // The level markers for the current level are painted before the board appears.
                GameLogic.paintLevelMarkers(GameTables.levelTitles[Config.level]);
                ScreenManager.setSoftKeyIds(41,57);
        }

        public final void updateBoardIntro()
        {
                // Modal is cleared and labels are shown on every frame until event 17 switches
                // modal on for the 3000 ms wait.
                ScreenManager.setModal(false);
                ScreenManager.setLabelsVisible(true);
                if (EventQueue.isActive(17))
                {
                        ScreenManager.setModal(true);
                        // Item 8 is added and both soft keys are emptied during the wait. The
                        // timer's event 37 then starts the round in state 22.
                        ItemSlots.addItem((byte)8);
                        ScreenManager.setSoftKeyIds(-1,-1);
                        Config.stateTimerId=Ticker.scheduleEvent(3000,37,false);
                        Ticker.startTask(Config.stateTimerId);
                }
                else
                {
                        if (EventQueue.isActive(18))
                        {
                                if (Config.level!=0)
                                {
                                        pushScreen((byte)1,80);
                                }
                                else
                                {
                                        pushScreen((byte)1,22);
                                }
                                setMessageKeys(52,53);
                        }
                        else
                        {
                                if (EventQueue.isActive(37))
                                {
                                        Ticker.cancelTask(Config.stateTimerId);
                                        Config.stateTimerId=-1;
                                        changeState((short)22,(short)3);
                                }
                                else
                                {
                                        if (EventQueue.isActive(29))
                                        {
                                                if (Config.lastAction==17)
                                                {
                                                        // Only quit screen 80, raised past level 0, saves
                                                        // through Painter before state 12. Screen 22 goes to
                                                        // state 12 without saving.
                                                        if (Config.messageTextId==80)
                                                        {
                                                                Painter.saveState();
                                                        }
                                                        changeState((short)12,(short)3);
                                                }
                                                else
                                                {
                                                        if (Config.lastAction==18)
                                                        {
                                                                goToState(Config.backState);
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }

        public final void enterRound()
        {
                ScreenManager.showLabels=true;
                ItemSlots.addItem((byte)5);
                ItemSlots.addItem((byte)14);
                ItemSlots.addItem((byte)11);
                // Coming from the board intro starts at sub-screen 0. Returning from a play screen
                // resumes at 11 during a bonus round, or at 8 otherwise.
                if (previousState==23)
                {
                        setSubScreen((byte)0);
                }
                else
                {
                        if (Config.bonusRound)
                        {
                                setSubScreen((byte)11);
                        }
                        else
                        {
                                setSubScreen((byte)8);
                        }
                }
                ScreenManager.setSoftKeyIds(41,57);
        }

        public final void updateRound()
        {
                // After a return from the game menu (state 5), a direct switch to this same state
                // records previousState as 22, so this runs once. The round is not entered again.
                if (previousState==5)
                {
                        goToState((short)22);
                }
                ScreenManager.setLabelsVisible(true);
                ScreenManager.showLabels=true;
                switch (screenState)
                {
                        // Sub-screens 0 to 2 share one pattern. Event 17 moves to the next
                        // sub-screen, and event 18 raises the quit screen (80 past level 0, 22 at
                        // level 0). Event 29 answers it: 17 saves and goes to state 12, and 18
                        // returns to the state that raised it.
                        case 0:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        setSubScreen((byte)1);
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                if (Config.level!=0)
                                                {
                                                        pushScreen((byte)1,80);
                                                }
                                                else
                                                {
                                                        pushScreen((byte)1,22);
                                                }
                                                setMessageKeys(52,53);
                                        }
                                        else
                                        {
                                                if (EventQueue.isActive(29))
                                                {
                                                        if (Config.lastAction==17)
                                                        {
                                                                Painter.saveState();
                                                                changeState((short)12,(short)3);
                                                        }
                                                        else
                                                        {
                                                                if (Config.lastAction==18)
                                                                {
                                                                        goToState(Config.backState);
                                                                }
                                                        }
                                                }
                                        }
                                }
                                break;
                        }
                        case 1:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        setSubScreen((byte)2);
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                if (Config.level!=0)
                                                {
                                                        pushScreen((byte)1,80);
                                                }
                                                else
                                                {
                                                        pushScreen((byte)1,22);
                                                }
                                                setMessageKeys(52,53);
                                        }
                                        else
                                        {
                                                if (EventQueue.isActive(29))
                                                {
                                                        if (Config.lastAction==17)
                                                        {
                                                                Painter.saveState();
                                                                changeState((short)12,(short)3);
                                                        }
                                                        else
                                                        {
                                                                if (Config.lastAction==18)
                                                                {
                                                                        goToState(Config.backState);
                                                                }
                                                        }
                                                }
                                        }
                                }
                                break;
                        }
                        case 2:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        setSubScreen((byte)3);
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                if (Config.level!=0)
                                                {
                                                        pushScreen((byte)1,80);
                                                }
                                                else
                                                {
                                                        pushScreen((byte)1,22);
                                                }
                                                setMessageKeys(52,53);
                                        }
                                        else
                                        {
                                                if (EventQueue.isActive(29))
                                                {
                                                        if (Config.lastAction==17)
                                                        {
                                                                Painter.saveState();
                                                                changeState((short)12,(short)3);
                                                        }
                                                        else
                                                        {
                                                                if (Config.lastAction==18)
                                                                {
                                                                        goToState(Config.backState);
                                                                }
                                                        }
                                                }
                                        }
                                }
                                break;
                        }
                        case 3:
                        {
                                // Sub-screen 3 is the answer list, and key data -1 and -2 move its
                                // cursor.
                                if (EventQueue.isQueued(0,-1))
                                {
                                        Config2.movePrev();
                                        return;
                                }
                                if (EventQueue.isQueued(0,-2))
                                {
                                        Config2.moveNext();
                                        return;
                                }
                                if (EventQueue.isActive(17))
                                {
                                        TextItem item=ScreenManager.findTextItem(ItemSlots.indexOfType((byte)16),Config2.cursor);
                                        // Finds the table row whose first column matches the
                                        // chosen item. Column 3 becomes pointsGained, and a zero
                                        // there gives meterChange -1.
                                        for (int answer=0;answer<Config2.modeEntries[8].length;answer++)
                                        {
                                                // The loop runs over the list's entry count. If
                                                // several rows match, the last one wins. If none
                                                // matches, selectedAnswer and the scores keep their
                                                // previous values.
                                                if (item.resourceId==GameTables.stageAnswers[Config.stageIndex][answer][0])
                                                {
                                                        GameLogic.selectedAnswer=answer;
                                                        if (GameTables.stageAnswers[Config.stageIndex][answer][3]!=0)
                                                        {
                                                                GameLogic.meterChange=0;
                                                        }
                                                        else
                                                        {
                                                                GameLogic.meterChange=-1;
                                                        }
                                                        GameLogic.pointsGained=GameTables.stageAnswers[Config.stageIndex][answer][3];
                                                }
                                        }
                                        setSubScreen((byte)4);
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                // Event 18 returns from the answer list to the
                                                // question.
                                                setSubScreen((byte)2);
                                        }
                                }
                                break;
                        }
                        case 4:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        GameLogic.points+=GameLogic.pointsGained;
                                        // styleMeter never goes above 23.
                                        if (GameLogic.styleMeter+GameLogic.meterChange<=23)
                                        {
                                                // Example: a meter of 22 with +1 becomes 23, but at
                                                // 23 a +1 is dropped and it stays 23. Negative
                                                // changes always apply, so the meter can fall to 0
                                                // or below.
                                                GameLogic.styleMeter+=GameLogic.meterChange;
                                        }
                                        setSubScreen((byte)5);
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                if (Config.level!=0)
                                                {
                                                        pushScreen((byte)1,80);
                                                }
                                                else
                                                {
                                                        pushScreen((byte)1,22);
                                                }
                                                setMessageKeys(52,53);
                                        }
                                        else
                                        {
                                                if (EventQueue.isActive(29))
                                                {
                                                        switch (Config.messageTextId)
                                                        {
                                                                // Screens 305 to 307 are the milestone messages
                                                                // raised in sub-screens 8 and 11. Confirming one
                                                                // moves on to sub-screen 5.
                                                                case 305:
                                                                case 306:
                                                                case 307:
                                                                {
                                                                        if (Config.lastAction==17)
                                                                        {
                                                                                setSubScreen((byte)5);
                                                                        }
                                                                        break;
                                                                }
                                                                case 22:
                                                                case 80:
                                                                {
                                                                        if (Config.lastAction==17)
                                                                        {
                                                                                Painter.saveState();
                                                                                changeState((short)12,(short)3);
                                                                        }
                                                                        else
                                                                        {
                                                                                if (Config.lastAction==18)
                                                                                {
                                                                                        goToState(Config.backState);
                                                                                }
                                                                        }
                                                                        break;
                                                                }
                                                        }
                                                }
                                        }
                                }
                                break;
                        }
                        case 5:
                        {
                                if (EventQueue.isActive(29))
                                {
                                        switch (Config.messageTextId)
                                        {
                                                case 22:
                                                case 80:
                                                {
                                                        if (Config.lastAction==17)
                                                        {
                                                                Painter.saveState();
                                                                changeState((short)12,(short)3);
                                                        }
                                                        else
                                                        {
                                                                if (Config.lastAction==18)
                                                                {
                                                                        goToState(Config.backState);
                                                                }
                                                        }
                                                        break;
                                                }
                                                // Screen 85 follows an empty style meter.
                                                // restoreScore runs for either answer; then 17
                                                // restarts the level at sub-screen 0 and 18 goes to
                                                // state 12.
                                                case 85:
                                                {
                                                        GameLogic.restoreScore();
                                                        if (Config.lastAction==17)
                                                        {
                                                                setSubScreen((byte)0);
                                                        }
                                                        else
                                                        {
                                                                if (Config.lastAction==18)
                                                                {
                                                                        changeState((short)12,(short)3);
                                                                }
                                                        }
                                                        break;
                                                }
                                                // Screen 292 marks a passed level, and confirming it
                                                // opens the bonus intro, sub-screen 9.
                                                case 292:
                                                {
                                                        if (Config.lastAction==17)
                                                        {
                                                                ScreenManager.setLabelsVisible(true);
                                                                setSubScreen((byte)9);
                                                        }
                                                        break;
                                                }
                                        }
                                        return;
                                }
                                // Data 0 steps the meter animation, but only while meter item 13
                                // is on screen.
                                if (EventQueue.isQueued(45,0))
                                {
                                        if (ItemSlots.containsType(13))
                                        {
                                                GameLogic.animateTick();
                                        }
                                        return;
                                }
                                // Data 1 ends the animation. It shows the points, reveals styleMeter
                                // cells, and checks whether the round is over.
                                if (EventQueue.isQueued(45,1))
                                {
                                        if (GameLogic.pointsGained>0)
                                        {
                                                // The points line is rewritten only when this stage
                                                // gained points.
                                                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)13),1).setText(ByteCodec.intToDecimalBytes(GameLogic.points));
                                        }
                                        Thread.yield();
                                        // Cells 0 to styleMeter-1 are shown, so a meter of 0 or
                                        // less shows none.
                                        for (int cell=0;cell<GameLogic.styleMeter;cell++)
                                        {
                                                ScreenManager.findFillRect(ItemSlots.indexOfType((byte)13),cell).setVisible(true);
                                        }
                                        ScreenManager.setModal(true);
                                        ScreenManager.setLabelsVisible(true);
                                        // A styleMeter of 0 or less ends the round with screen 85.
                                        // The canvas is repainted at once so the dialog appears
                                        // before the next frame.
                                        if (GameLogic.styleMeter<=0)
                                        {
                                                pushScreen((byte)1,85);
                                                ItemSlots.setOrder((byte)8,0);
                                                setMessageKeys(52,53);
                                                gameCanvas.repaint();
                                                gameCanvas.serviceRepaints();
                                                return;
                                        }
                                        // The final check passes at the key stage when the points
                                        // are below the level threshold, or past the last stage.
                                        if (((Config.stageIndex==GameTables.storyStageCount) && (GameLogic.points<GameLogic.pointTargets[Config.level])) || (Config.stageIndex==GameTables.storyStageCount+GameTables.levelTitles.length))
                                        {
                                                setSubScreen((byte)12);
                                                return;
                                        }
                                        // Otherwise commands 41 and 57 return and the screen stops
                                        // being modal, waiting for event 17.
                                        ScreenManager.setSoftKeyIds(41,57);
                                        ScreenManager.setModal(false);
                                        return;
                                }
                                // Event 17 is acted on only when no animation event arrived in the
                                // same frame.
                                if ((EventQueue.isActive(17)) && (!EventQueue.isQueued(45,0)) && (!EventQueue.isQueued(45,1)))
                                {
                                        // After a dress result the stage is finished: the list
                                        // state and outfit are reset and stageIndex moves on.
                                        // Every third stage closes a level. Example: stageIndex 2
                                        // becomes 3, 3 % 3 is 0, so points are compared with
                                        // pointTargets[level].
                                        if (previousScreenState==8)
                                        {
                                                Config2.cursor=0;
                                                Config2.scrollPos=0;
                                                Config2.savedCursors[8]=0;
                                                GameLogic.resetOutfit();
                                                Config.stageIndex++;
                                                if (((Config.stageIndex % 3)==0) && (Config.stageIndex!=0))
                                                {
                                                        // Below the target, backupScore runs and the next
                                                        // level starts at its board intro (23). On the last
                                                        // level the ending, sub-screen 12, follows instead.
                                                        // Example: with three level titles, level 2 + 1 = 3
                                                        // is not below 3.
                                                        if (GameLogic.points<GameLogic.pointTargets[Config.level])
                                                        {
                                                                if ((Config.level+1)<GameTables.levelTitles.length)
                                                                {
                                                                        Config.level++;
                                                                        GameLogic.backupScore();
                                                                        Config.bonusIndex++;
                                                                        changeState((short)23,(short)3);
                                                                        return;
                                                                }
                                                                setSubScreen((byte)12);
                                                                return;
                                                        }
                                                        // Otherwise the level is passed, and screen 292 is
                                                        // shown before the bonus intro (sub-screen 9).
                                                        if (ItemSlots.containsType(13))
                                                        {
                                                                ItemSlots.removeItem((byte)13);
                                                        }
                                                        ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)14),2).setVisible(true);
                                                        pushScreen((byte)1,292);
                                                        setMessageKeys(41,-1);
                                                        return;
                                                }
                                                setSubScreen((byte)1);
                                                return;
                                        }
                                        // After a bonus round, the level advances directly, or
                                        // the game finishes on the last level.
                                        if (previousScreenState==11)
                                        {
                                                if ((Config.level+1)<GameTables.levelTitles.length)
                                                {
                                                        Config2.cursor=0;
                                                        Config2.scrollPos=0;
                                                        Config2.savedCursors[8]=0;
                                                        GameLogic.resetOutfit();
                                                        Config.level++;
                                                        GameLogic.backupScore();
                                                        Config.bonusIndex++;
                                                        Config.bonusRound=false;
                                                        changeState((short)23,(short)3);
                                                        return;
                                                }
                                                setSubScreen((byte)12);
                                                return;
                                        }
                                        // Any other origin, such as the answer reply (4), moves on
                                        // to the explanation, sub-screen 6.
                                        setSubScreen((byte)6);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (Config.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setMessageKeys(52,53);
                                        return;
                                }
                                break;
                        }
                        case 6:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        // A positive pointsGained shows sub-screen 7 first.
                                        // Otherwise the stage ends here, following the same level
                                        // rules as case 5.
                                        if (GameLogic.pointsGained>0)
                                        {
                                                setSubScreen((byte)7);
                                                return;
                                        }
                                        // These stage-end steps are the same as after a dress
                                        // result in sub-screen 5.
                                        Config2.cursor=0;
                                        Config2.scrollPos=0;
                                        Config2.savedCursors[8]=0;
                                        GameLogic.resetOutfit();
                                        Config.stageIndex++;
                                        if (((Config.stageIndex % 3)==0) && (Config.stageIndex!=0))
                                        {
                                                if (GameLogic.points<GameLogic.pointTargets[Config.level])
                                                {
                                                        if ((Config.level+1)<GameTables.levelTitles.length)
                                                        {
                                                                Config.level++;
                                                                GameLogic.backupScore();
                                                                Config.bonusIndex++;
                                                                changeState((short)23,(short)3);
                                                                return;
                                                        }
                                                        setSubScreen((byte)12);
                                                        return;
                                                }
                                                if (ItemSlots.containsType(13))
                                                {
                                                        ItemSlots.removeItem((byte)13);
                                                }
                                                ScreenManager.findEffectItem(ItemSlots.indexOfType((byte)14),2).setVisible(true);
                                                pushScreen((byte)1,292);
                                                setMessageKeys(41,-1);
                                                return;
                                        }
                                        setSubScreen((byte)1);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (Config.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setMessageKeys(52,53);
                                        return;
                                }
                                if (EventQueue.isActive(29))
                                {
                                        switch (Config.messageTextId)
                                        {
                                                case 22:
                                                case 80:
                                                {
                                                        if (Config.lastAction==17)
                                                        {
                                                                Painter.saveState();
                                                                changeState((short)12,(short)3);
                                                                return;
                                                        }
                                                        if (Config.lastAction==18)
                                                        {
                                                                goToState(Config.backState);
                                                                return;
                                                        }
                                                        break;
                                                }
                                                case 292:
                                                {
                                                        if (Config.lastAction==17)
                                                        {
                                                                ScreenManager.setLabelsVisible(true);
                                                                setSubScreen((byte)9);
                                                        }
                                                        break;
                                                }
                                        }
                                        return;
                                }
                                break;
                        }
                        case 7:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        if (GameLogic.hasPresetOutfit(Config.stageIndex))
                                        {
                                                GameLogic.loadPresetOutfit(Config.stageIndex);
                                        }
                                        else
                                        {
                                                GameLogic.resetOutfit();
                                        }
                                        // The stage's table entry names the state that plays it. A
                                        // preset outfit is loaded first, and without one the outfit
                                        // starts clear.
                                        changeState(GameTables.stageScreens[Config.stageIndex],(short)3);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (Config.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setMessageKeys(52,53);
                                        return;
                                }
                                if (EventQueue.isActive(29))
                                {
                                        if (Config.lastAction==17)
                                        {
                                                Painter.saveState();
                                                changeState((short)12,(short)3);
                                                return;
                                        }
                                        if (Config.lastAction==18)
                                        {
                                                goToState(Config.backState);
                                                return;
                                        }
                                }
                                break;
                        }
                        case 8:
                        {
                                // Points and meter are applied as in sub-screen 4 before the
                                // milestone test.
                                if (EventQueue.isActive(17))
                                {
                                        GameLogic.points+=GameLogic.pointsGained;
                                        if (GameLogic.styleMeter+GameLogic.meterChange<=23)
                                        {
                                                GameLogic.styleMeter+=GameLogic.meterChange;
                                        }
                                        // styleMeter values 7, 15 and 19 show a milestone message
                                        // depending on each value's flag. The test for 7 is inverted
                                        // compared with 15 and 19.
                                        if (((GameLogic.styleMeter==7) && (!GameLogic.reachedMeterSeven)) || ((GameLogic.styleMeter==15) && (GameLogic.reachedMeterFifteen)) || ((GameLogic.styleMeter==19) && (GameLogic.reachedMeterNineteen)))
                                        {
                                                pushScreen((byte)1,GameLogic.milestoneTextId());
                                                setMessageKeys(41,-1);
                                                return;
                                        }
                                        setSubScreen((byte)5);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (Config.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setMessageKeys(52,53);
                                        return;
                                }
                                if (EventQueue.isActive(29))
                                {
                                        switch (Config.messageTextId)
                                        {
                                                case 305:
                                                case 306:
                                                case 307:
                                                {
                                                        if (Config.lastAction==17)
                                                        {
                                                                setSubScreen((byte)5);
                                                                return;
                                                        }
                                                        break;
                                                }
                                                case 22:
                                                case 80:
                                                {
                                                        if (Config.lastAction==17)
                                                        {
                                                                Painter.saveState();
                                                                changeState((short)12,(short)3);
                                                                return;
                                                        }
                                                        if (Config.lastAction==18)
                                                        {
                                                                goToState(Config.backState);
                                                        }
                                                        break;
                                                }
                                        }
                                        return;
                                }
                                break;
                        }
                        case 9:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        // Event 17 moves from the bonus intro to the bonus task,
                                        // sub-screen 10.
                                        setSubScreen((byte)10);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (Config.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setMessageKeys(52,53);
                                        return;
                                }
                                if (EventQueue.isActive(29))
                                {
                                        if (Config.lastAction==17)
                                        {
                                                Painter.saveState();
                                                changeState((short)12,(short)3);
                                                return;
                                        }
                                        if (Config.lastAction==18)
                                        {
                                                goToState(Config.backState);
                                                return;
                                        }
                                }
                                break;
                        }
                        case 10:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        // bonusRound makes the play screens read the table at
                                        // storyStageCount+bonusIndex instead of stageIndex.
                                        Config.bonusRound=true;
                                        if (GameLogic.hasPresetOutfit(GameTables.storyStageCount+Config.bonusIndex))
                                        {
                                                GameLogic.loadPresetOutfit(GameTables.storyStageCount+Config.bonusIndex);
                                        }
                                        else
                                        {
                                                GameLogic.resetOutfit();
                                        }
                                        changeState(GameTables.stageScreens[GameTables.storyStageCount+Config.bonusIndex],(short)3);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (Config.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setMessageKeys(52,53);
                                        return;
                                }
                                if (EventQueue.isActive(29))
                                {
                                        if (Config.lastAction==17)
                                        {
                                                Painter.saveState();
                                                changeState((short)12,(short)3);
                                                return;
                                        }
                                        if (Config.lastAction==18)
                                        {
                                                goToState(Config.backState);
                                                return;
                                        }
                                }
                                break;
                        }
                        case 11:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        // Same scoring and milestone test as sub-screen 8, but the
                                        // else branches are nested, so the bonusRound reset below
                                        // still runs.
                                        GameLogic.points+=GameLogic.pointsGained;
                                        if (GameLogic.styleMeter+GameLogic.meterChange<=23)
                                        {
                                                GameLogic.styleMeter+=GameLogic.meterChange;
                                        }
                                        if (((GameLogic.styleMeter==7) && (!GameLogic.reachedMeterSeven)) || ((GameLogic.styleMeter==15) && (GameLogic.reachedMeterFifteen)) || ((GameLogic.styleMeter==19) && (GameLogic.reachedMeterNineteen)))
                                        {
                                                pushScreen((byte)1,GameLogic.milestoneTextId());
                                                setMessageKeys(41,-1);
                                        }
                                        else
                                        {
                                                setSubScreen((byte)5);
                                        }
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                if (Config.level!=0)
                                                {
                                                        pushScreen((byte)1,80);
                                                }
                                                else
                                                {
                                                        pushScreen((byte)1,22);
                                                }
                                                setMessageKeys(52,53);
                                        }
                                        else
                                        {
                                                if (EventQueue.isActive(29))
                                                {
                                                        switch (Config.messageTextId)
                                                        {
                                                                case 305:
                                                                case 306:
                                                                case 307:
                                                                {
                                                                        if (Config.lastAction==17)
                                                                        {
                                                                                setSubScreen((byte)5);
                                                                        }
                                                                        break;
                                                                }
                                                                case 22:
                                                                case 80:
                                                                {
                                                                        if (Config.lastAction==17)
                                                                        {
                                                                                Painter.saveState();
                                                                                changeState((short)12,(short)3);
                                                                        }
                                                                        else
                                                                        {
                                                                                if (Config.lastAction==18)
                                                                                {
                                                                                        goToState(Config.backState);
                                                                                }
                                                                        }
                                                                        break;
                                                                }
                                                        }
                                                }
                                        }
                                }
                                // Leaving sub-screen 11 always ends the bonus round, whatever
                                // key was pressed; a frame with no key keeps it.
                                if ((EventQueue.isActive(17)) || (EventQueue.isActive(18)) || (EventQueue.isActive(29)))
                                {
                                        Config.bonusRound=false;
                                }
                                return;
                        }
                        case 12:
                        {
                                // The first ending screen moves to the second, 13, on event 17.
                                if (EventQueue.isActive(17))
                                {
                                        setSubScreen((byte)13);
                                        return;
                                }
                                break;
                        }
                        case 13:
                        {
                                // resetAll runs on every frame spent on sub-screen 13, not just
                                // once. Event 18 then returns to state 12.
                                GameLogic.resetAll();
                                if (EventQueue.isActive(18))
                                {
                                        changeState((short)12,(short)3);
                                }
                                break;
                        }
                }
        }

        public final void enterHelpMenu()
        {
                ItemSlots.addItem((byte)5);
                Config2.setMode(2);
                ScreenManager.setSoftKeyIds(44,43);
        }

        public final void updateHelpMenu()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Config2.movePrev();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Config2.moveNext();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        TextItem item=ScreenManager.findTextItem(ItemSlots.indexOfType((byte)6),Config2.cursor);
                        // Only selectable rows act. Each help entry sets the mode and resets that
                        // mode's saved cursor before state 20 opens.
                        if (Config2.isActive(Config2.cursor))
                        {
                                // topicMode k later selects Config2 mode k+3 in enterTopicList, so
                                // each case zeroes savedCursors[k+3]. A resource id with no case
                                // leaves topicMode unchanged, but state 20 still opens.
                                switch (item.resourceId)
                                {
                                        case 6:
                                        {
                                                Config.topicMode=4;
                                                Config2.savedCursors[7]=0;
                                                break;
                                        }
                                        case 5:
                                        {
                                                Config.topicMode=3;
                                                Config2.savedCursors[6]=0;
                                                break;
                                        }
                                        case 4:
                                        {
                                                Config.topicMode=2;
                                                Config2.savedCursors[5]=0;
                                                break;
                                        }
                                        case 3:
                                        {
                                                Config.topicMode=1;
                                                Config2.savedCursors[4]=0;
                                                break;
                                        }
                                        case 2:
                                        {
                                                Config.topicMode=0;
                                                Config2.savedCursors[3]=0;
                                                break;
                                        }
                                }
                                changeState((short)20,(short)3);
                        }
                        return;
                }
                else
                {
                        if (EventQueue.isActive(18))
                        {
                                // Leaving zeroes the current mode's saved cursor and returns to
                                // state 12.
                                Config2.savedCursors[Config2.mode]=0;
                                changeState((short)12,(short)3);
                        }
                }
        }

        public final void enterExtrasMenu()
        {
                ItemSlots.addItem((byte)5);
                Config2.setMode(12);
                ScreenManager.setSoftKeyIds(44,43);
        }

        public final void updateExtrasMenu()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Config2.movePrev();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Config2.moveNext();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        TextItem item=ScreenManager.findTextItem(ItemSlots.indexOfType((byte)6),Config2.cursor);
                        if (Config2.isActive(Config2.cursor))
                        {
                                // Sets the same topicMode codes as the help menu, but leaves the
                                // saved cursors alone and opens state 24.
                                switch (item.resourceId)
                                {
                                        case 17:
                                        {
                                                Config.topicMode=4;
                                                break;
                                        }
                                        case 13:
                                        {
                                                Config.topicMode=3;
                                                break;
                                        }
                                        case 15:
                                        {
                                                Config.topicMode=2;
                                                break;
                                        }
                                        case 11:
                                        {
                                                Config.topicMode=1;
                                                break;
                                        }
                                        case 9:
                                        {
                                                Config.topicMode=0;
                                                break;
                                        }
                                }
                                changeState((short)24,(short)3);
                        }
                        return;
                }
                else
                {
                        if (EventQueue.isActive(18))
                        {
                                Config2.savedCursors[Config2.mode]=0;
                                changeState((short)11,(short)3);
                        }
                }
        }

        public final void enterOptions()
        {
                ItemSlots.addItem((byte)5);
                Config2.setMode(13);
                byte[] template=ImageLoader.loadBytes(36);
                // The sound label is built by putting text 30 (mode 0) or 29 (any other mode) into
                // template 36 at ImageLoader.formatToken.
                int modeTextId=SoundPlayer.playbackMode==0 ? 30 : 29;
                byte[] modeText=GameLogic.loadStringResource(modeTextId);
                byte[] soundLabel=ByteCodec.replaceSequence(template,ImageLoader.formatToken,modeText);
                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)6),0).setText(soundLabel);
                ScreenManager.setSoftKeyIds(44,43);
        }

        public final void updateOptions()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Config2.movePrev();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Config2.moveNext();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        TextItem item=ScreenManager.findTextItem(ItemSlots.indexOfType((byte)6),Config2.cursor);
                        if (Config2.isActive(Config2.cursor))
                        {
                                switch (item.resourceId)
                                {
                                        case 37:
                                        {
                                                pushScreen((byte)0,20);
                                                setMessageKeys(52,53);
                                                return;
                                        }
                                        case 36:
                                        {
                                                byte[] template=ImageLoader.loadBytes(36);
                                                int modeTextId;
                                                // The label flips with the mode. Mode 0 becomes 1,
                                                // shows text 29 and starts sound 0. Any other mode
                                                // becomes 0, shows 30 and stops sound.
                                                if (SoundPlayer.playbackMode==0)
                                                {
                                                        modeTextId=29;
                                                        SoundPlayer.playbackMode=1;
                                                        SoundPlayer.startSound(0,(byte)1,-1);
                                                }
                                                else
                                                {
                                                        modeTextId=30;
                                                        SoundPlayer.playbackMode=0;
                                                        SoundPlayer.stop();
                                                }
                                                byte[] modeText=GameLogic.loadStringResource(modeTextId);
                                                item.setText(ByteCodec.replaceSequence(template,ImageLoader.formatToken,modeText));
                                                break;
                                        }
                                }
                        }
                        return;
                }
                else
                {
                        if (EventQueue.isActive(18))
                        {
                                Config2.savedCursors[Config2.mode]=0;
                                changeState((short)11,(short)3);
                        }
                        else
                        {
                                if (EventQueue.isActive(29))
                                {
                                        // Only reset screen 20 is answered here, the same way as
                                        // in the main menu.
                                        switch (Config.messageTextId)
                                        {
                                                case 20:
                                                {
                                                        if (Config.lastAction==17)
                                                        {
                                                                GameLogic.resetAll();
                                                                GameLogic.introShown=0;
                                                                GameLogic.clearSavedOutfits();
                                                                Painter.saveState();
                                                                Config2.savedCursors[9]=0;
                                                                pushScreen((byte)0,21);
                                                                setMessageKeys(45,-1);
                                                                return;
                                                        }
                                                        else
                                                        {
                                                                if (Config.lastAction==18)
                                                                {
                                                                        ScreenManager.setLabelsVisible(true);
                                                                        goToState(Config.backState);
                                                                }
                                                        }
                                                        break;
                                                }
                                        }
                                }
                        }
                }
        }

        public final void enterTopicList()
        {
                ItemSlots.addItem((byte)5);
                // topicMode values 0 to 4 select Config2 modes 3 to 7, and value 5 selects mode 9,
                // the saved outfits. Any other value leaves the mode as it was.
                switch (Config.topicMode)
                {
                        case 0:
                        {
                                Config2.setMode(3);
                                break;
                        }
                        case 2:
                        {
                                Config2.setMode(5);
                                break;
                        }
                        case 3:
                        {
                                Config2.setMode(6);
                                break;
                        }
                        case 4:
                        {
                                Config2.setMode(7);
                                break;
                        }
                        case 1:
                        {
                                Config2.setMode(4);
                                break;
                        }
                        case 5:
                        {
                                Config2.setMode(9);
                                break;
                        }
                }
                ScreenManager.setSoftKeyIds(44,43);
        }

        public final void updateTopicList()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Config2.movePrev();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Config2.moveNext();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        TextItem item=ScreenManager.findTextItem(ItemSlots.indexOfType((byte)9),Config2.cursor);
                        // pageTextId becomes the highlighted entry's text id, and each viewer
                        // pages from it.
                        Config.pageTextId=item.resourceId;
                        switch (Config.topicMode)
                        {
                                // topicMode 0 opens the page viewer (16), 1 the entry viewer (17)
                                // and 3 the slide viewer (18). Modes 2 and 4 share the guide
                                // viewer (19), which tells them apart by topicMode.
                                case 0:
                                {
                                        changeState((short)16,(short)3);
                                        break;
                                }
                                case 3:
                                {
                                        changeState((short)18,(short)3);
                                        break;
                                }
                                case 1:
                                {
                                        changeState((short)17,(short)3);
                                        break;
                                }
                                case 2:
                                case 4:
                                {
                                        changeState((short)19,(short)3);
                                        break;
                                }
                                case 5:
                                {
                                        // An empty save slot starts a new outfit. Otherwise the
                                        // row holds slotStates values, followed by the two slot
                                        // colours.
                                        if (GameLogic.savedOutfits[Config2.cursor]==null)
                                        {
                                                GameLogic.resetOutfit();
                                                GameLogic.clearSlotStates();
                                                GameLogic.resetSlotColors();
                                        }
                                        else
                                        {
                                                // Example: with 6 slot states a row holds 8 values,
                                                // the states in columns 0 to 5 and the colours in
                                                // columns 6 and 7.
                                                for (int slot=0;slot<Config.slotStates.length;slot++)
                                                {
                                                        Config.slotStates[slot]=GameLogic.savedOutfits[Config2.cursor][slot];
                                                }
                                                // a stored -1 means the default colour 8
                                                Config.slotColors[0]=GameLogic.savedOutfits[Config2.cursor][Config.slotStates.length]==-1 ? 8 : GameLogic.savedOutfits[Config2.cursor][Config.slotStates.length];
                                                Config.slotColors[1]=GameLogic.savedOutfits[Config2.cursor][Config.slotStates.length+1]==-1 ? 8 : GameLogic.savedOutfits[Config2.cursor][Config.slotStates.length+1];
                                                // slotIds are rebuilt from the restored states
                                                // through indexOfItem, with -1 for empty slots.
                                                for (int slot=0;slot<Config.slotIds.length;slot++)
                                                {
                                                        if (Config.slotStates[slot]!=-1)
                                                        {
                                                                Config.slotIds[slot]=GameLogic.indexOfItem(slot,Config.slotStates[slot]);
                                                        }
                                                        else
                                                        {
                                                                Config.slotIds[slot]=-1;
                                                        }
                                                }
                                        }
                                        // The wardrobe list's saved cursor (mode 10) is reset
                                        // before the wardrobe (26) opens.
                                        Config2.savedCursors[10]=0;
                                        changeState((short)26,(short)3);
                                        break;
                                }
                        }
                        return;
                }
                else
                {
                        if (EventQueue.isActive(18))
                        {
                                // Back from free dressing returns to state 12 and ends free
                                // dressing.
                                if (Config.freeDressing)
                                {
                                        Config.freeDressing=false;
                                        Painter.saveState();
                                        changeState((short)12,(short)3);
                                        return;
                                }
                                changeState((short)13,(short)3);
                        }
                }
        }

        public final void enterPageViewer()
        {
                ItemSlots.addItem((byte)5);
                int viewer=ItemSlots.addItem((byte)17);
                // Each page shows two texts, pageTextId and the next id, so pages step by 2 from
                // 399 to 409: six pages.
                ScreenManager.findTextItem(viewer,0).setResourceId(Config.pageTextId);
                ScreenManager.findTextItem(viewer,1).setResourceId(Config.pageTextId+1);
                // The first page hides one effect. The last page hides another and drops command
                // 41, leaving only 57.
                if (Config.pageTextId==399)
                {
                        ItemSlots.findEffectByFrame(viewer,65556).setVisible(false);
                }
                if (Config.pageTextId<409)
                {
                        ScreenManager.setSoftKeyIds(41,57);
                }
                else
                {
                        if (Config.pageTextId==409)
                        {
                                ItemSlots.findEffectByFrame(viewer,131092).setVisible(false);
                                ScreenManager.setSoftKeyIds(-1,57);
                        }
                }
        }

        public final void updatePageViewer()
        {
                if (EventQueue.isActive(18))
                {
                        changeState((short)20,(short)3);
                        return;
                }
                // Key data -4 and event 17 go forward while below 409, and -3 goes back while
                // above 399. A handled key rebuilds the screen with a direct switch to state 16
                // and moves the saved cursor with it. A forward key on the last page returns
                // without switching, but -3 on the first page still rebuilds that page.
                if (EventQueue.isQueued(0,-4))
                {
                        if (Config.pageTextId<409)
                        {
                                Config.pageTextId+=2;
                                Config2.savedCursors[Config2.mode]++;
                        }
                        else
                        {
                                return;
                        }
                }
                else
                {
                        if (EventQueue.isActive(17))
                        {
                                if (Config.pageTextId<409)
                                {
                                        Config.pageTextId+=2;
                                        Config2.savedCursors[Config2.mode]++;
                                }
                                else
                                {
                                        return;
                                }
                        }
                        else
                        {
                                if (EventQueue.isQueued(0,-3))
                                {
                                        if (Config.pageTextId>399)
                                        {
                                                Config.pageTextId-=2;
                                                Config2.savedCursors[Config2.mode]--;
                                        }
                                }
                                else
                                {
                                        return;
                                }
                        }
                }
                changeState((short)16,(short)1);
        }

        public final void enterEntryViewer()
        {
                ItemSlots.addItem((byte)5);
                int viewer=ItemSlots.addItem((byte)18);
                ScreenManager.findTextItem(viewer,0).setResourceId(Config.pageTextId);
                ScreenManager.findTextItem(viewer,1).setResourceId(Config.pageTextId+1);
                // Text item 2 gets a copy of the first byte of the entry's text, or null when the
                // text is empty. The test amounts to entryText.length >= 1.
                byte[] entryText=GameLogic.loadStringResource(Config.pageTextId);
                TextItem textItem=ScreenManager.findTextItem(viewer,2);
                byte[] firstByte;
                if (0<entryText.length && 1<=entryText.length)
                {
                        firstByte=new byte[1];
                        System.arraycopy(entryText,0,firstByte,0,1);
                }
                else
                {
                        firstByte=null;
                }
                textItem.setText(firstByte);
                if (Config.pageTextId==311)
                {
                        ItemSlots.findEffectByFrame(viewer,65556).setVisible(false);
                }
                // Pages run from 311 to 397 in steps of 2, 44 pages. The first and last hide an
                // effect, and the last also drops command 41.
                if (Config.pageTextId<397)
                {
                        ScreenManager.setSoftKeyIds(41,57);
                }
                else
                {
                        if (Config.pageTextId==397)
                        {
                                ScreenManager.setSoftKeyIds(-1,57);
                                ItemSlots.findEffectByFrame(viewer,131092).setVisible(false);
                        }
                }
        }

        public final void updateEntryViewer()
        {
                if (EventQueue.isActive(18))
                {
                        changeState((short)20,(short)3);
                        return;
                }
                // Same paging rules as updatePageViewer, with bounds 311 and 397, rebuilding state
                // 17.
                if (EventQueue.isQueued(0,-4))
                {
                        if (Config.pageTextId<397)
                        {
                                Config.pageTextId+=2;
                                Config2.savedCursors[Config2.mode]++;
                        }
                        else
                        {
                                return;
                        }
                }
                else
                {
                        if (EventQueue.isActive(17))
                        {
                                if (Config.pageTextId<397)
                                {
                                        Config.pageTextId+=2;
                                        Config2.savedCursors[Config2.mode]++;
                                }
                                else
                                {
                                        return;
                                }
                        }
                        else
                        {
                                if (EventQueue.isQueued(0,-3))
                                {
                                        if (Config.pageTextId>311)
                                        {
                                                Config.pageTextId-=2;
                                                Config2.savedCursors[Config2.mode]--;
                                        }
                                }
                                else
                                {
                                        return;
                                }
                        }
                }
                changeState((short)17,(short)1);
        }

        public final void enterSlideViewer()
        {
                ItemSlots.addItem((byte)5);
                ItemSlots.addItem((byte)20);
                ScreenManager.setSoftKeyIds(41,57);
        }

        public final void updateSlideViewer()
        {
                if (EventQueue.isActive(17))
                {
                        // Event 17 resumes the slide item, and its position then decides between
                        // the next slide and the last-slide case.
                        ItemSlots.setSuspended(ItemSlots.indexOfType((byte)20),false);
                        // Position 8 of layer 20 is the end of a slide, so the next slide
                        // (pageTextId + 3) opens. At position 6 of slide 478, the last one, the
                        // forward command is removed.
                        if (ItemSlots.getPosition((byte)20)==8)
                        {
                                Config.pageTextId+=3;
                                Config2.savedCursors[Config2.mode]++;
                                // Each slide takes three text ids, so pageTextId steps by 3, and
                                // the slide viewer is entered again through route 3.
                                changeState((short)18,(short)3);
                        }
                        if ((ItemSlots.getPosition((byte)20)==6) && (Config.pageTextId==478))
                        {
                                ScreenManager.setSoftKeyIds(-1,57);
                                return;
                        }
                }
                else
                {
                        if (EventQueue.isActive(18))
                        {
                                changeState((short)20,(short)3);
                        }
                }
        }

        public final void enterGuideViewer()
        {
                ItemSlots.addItem((byte)5);
                int viewer=ItemSlots.addItem((byte)19);
                ScreenManager.findTextItem(viewer,0).setResourceId(Config.pageTextId);
                ScreenManager.findTextItem(viewer,1).setResourceId(Config.pageTextId+1);
                // topicMode 4 pages run from 411 to 429 and topicMode 2 pages from 431 to 449, ten
                // pages each. Other modes set no soft keys here.
                if (Config.topicMode==4)
                {
                        if (Config.pageTextId==411)
                        {
                                ItemSlots.findEffectByFrame(viewer,65556).setVisible(false);
                        }
                        if (Config.pageTextId<429)
                        {
                                ScreenManager.setSoftKeyIds(41,57);
                        }
                        else
                        {
                                if (Config.pageTextId==429)
                                {
                                        ItemSlots.findEffectByFrame(viewer,131092).setVisible(false);
                                        ScreenManager.setSoftKeyIds(-1,57);
                                }
                        }
                }
                else
                {
                        if (Config.topicMode==2)
                        {
                                if (Config.pageTextId==431)
                                {
                                        ItemSlots.findEffectByFrame(viewer,65556).setVisible(false);
                                }
                                if (Config.pageTextId<449)
                                {
                                        ScreenManager.setSoftKeyIds(41,57);
                                }
                                else
                                {
                                        if (Config.pageTextId==449)
                                        {
                                                ItemSlots.findEffectByFrame(viewer,131092).setVisible(false);
                                                ScreenManager.setSoftKeyIds(-1,57);
                                        }
                                }
                        }
                }
        }

        public final void updateGuideViewer()
        {
                if (EventQueue.isActive(18))
                {
                        changeState((short)20,(short)3);
                        return;
                }
                // Unlike the other viewers, a key at either end does nothing: the state is rebuilt
                // (a direct switch to 19) only when pageTextId actually changes.
                if (EventQueue.isQueued(0,-4))
                {
                        if (Config.topicMode==4)
                        {
                                if (Config.pageTextId<429)
                                {
                                        Config.pageTextId+=2;
                                        Config2.savedCursors[Config2.mode]++;
                                        changeState((short)19,(short)1);
                                }
                        }
                        else
                        {
                                if (Config.topicMode==2)
                                {
                                        if (Config.pageTextId<449)
                                        {
                                                Config.pageTextId+=2;
                                                Config2.savedCursors[Config2.mode]++;
                                                changeState((short)19,(short)1);
                                        }
                                }
                        }
                }
                else
                {
                        if (EventQueue.isActive(17))
                        {
                                if (Config.topicMode==4)
                                {
                                        if (Config.pageTextId<429)
                                        {
                                                Config.pageTextId+=2;
                                                Config2.savedCursors[Config2.mode]++;
                                                changeState((short)19,(short)1);
                                                return;
                                        }
                                }
                                else
                                {
                                        if (Config.topicMode==2)
                                        {
                                                if (Config.pageTextId<449)
                                                {
                                                        Config.pageTextId+=2;
                                                        Config2.savedCursors[Config2.mode]++;
                                                        changeState((short)19,(short)1);
                                                        return;
                                                }
                                        }
                                }
                        }
                        else
                        {
                                if (EventQueue.isQueued(0,-3))
                                {
                                        if (Config.topicMode==4)
                                        {
                                                if (Config.pageTextId>411)
                                                {
                                                        Config.pageTextId-=2;
                                                        Config2.savedCursors[Config2.mode]--;
                                                        changeState((short)19,(short)1);
                                                }
                                        }
                                        else
                                        {
                                                if (Config.topicMode==2)
                                                {
                                                        if (Config.pageTextId>431)
                                                        {
                                                                Config.pageTextId-=2;
                                                                Config2.savedCursors[Config2.mode]--;
                                                                changeState((short)19,(short)1);
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }

        public final void enterInfoPage()
        {
                ItemSlots.addItem((byte)5);
                // Item 10 is added twice, and only the second copy gets text.
                ItemSlots.addItem((byte)10);
                int textPage=ItemSlots.addItem((byte)10);
                // The cursor position, not a resource id, picks the text: 0 gives 10, 1 gives 12,
                // 2 gives 16, 3 gives 14 and 4 gives 18. Any other position leaves the text unset.
                switch (Config2.cursor)
                {
                        case 4:
                        {
                                ScreenManager.findTextItem(textPage,0).setResourceId(18);
                                break;
                        }
                        case 3:
                        {
                                ScreenManager.findTextItem(textPage,0).setResourceId(14);
                                break;
                        }
                        case 2:
                        {
                                ScreenManager.findTextItem(textPage,0).setResourceId(16);
                                break;
                        }
                        case 1:
                        {
                                ScreenManager.findTextItem(textPage,0).setResourceId(12);
                                break;
                        }
                        case 0:
                        {
                                ScreenManager.findTextItem(textPage,0).setResourceId(10);
                                break;
                        }
                }
                ScreenManager.setSoftKeyIds(-1,43);
        }

        public final void updateInfoPage()
        {
                if (EventQueue.isActive(18))
                {
                        changeState((short)14,(short)3);
                }
        }

        public final void enterCredits()
        {
                ItemSlots.addItem((byte)5);
                ItemSlots.addItem((byte)10);
                int textPage=ItemSlots.addItem((byte)10);
                // Uses the same double item 10 layout as enterInfoPage, with text 66 and only
                // command 43.
                ScreenManager.findTextItem(textPage,0).setResourceId(66);
                ScreenManager.setSoftKeyIds(-1,43);
        }

        public final void updateCredits()
        {
                if (EventQueue.isActive(18))
                {
                        changeState((short)11,(short)3);
                }
        }

        /**
         * Pause freezes the layers below and adds a fill panel (flags 5). The previous showLabels
         * setting is kept so exitPause can restore it.
         */
        public final void enterPause()
        {
                pushLevel(5);
                SoundPlayer.pause();
                int slot=ItemSlots.addItem((byte)7);
                ScreenManager.findFillRect(slot,2).setVisible(false);
                ScreenManager.findTextItem(slot,0).setResourceId(27);
                ScreenManager.setSoftKeyIds(24,-1);
                Config.savedShowLabels=ScreenManager.showLabels;
                ScreenManager.showLabels=true;
        }

        public final void updatePause()
        {
                // Event 17 returns to the state saved in pauseBackState when pause opened.
                if (EventQueue.isActive(17))
                {
                        goToState(Config.pauseBackState);
                }
        }

        public final void exitPause()
        {
                // Undoes enterPause in reverse: the last item, added by enterPause, goes before
                // popLevel restores masks, timers and focus. Sound 0 starts again whatever
                // playbackMode is, and showLabels goes back to false only if it was false before.
                ItemSlots.removeLast(1);
                popLevel();
                SoundPlayer.startSound(0,(byte)1,-1);
                if (!Config.savedShowLabels)
                {
                        ScreenManager.showLabels=false;
                }
        }

        public final void enterGameMenu()
        {
                // Uses the same level flags as pause. Item 7's dialog text is emptied and its fill
                // rect 2 is replaced by a ListView of texts 24, 25 and 26.
                pushLevel(5);
                int slot=ItemSlots.addItem((byte)7);
                Widget listArea=ScreenManager.findFillRect(slot,2);
                TextItem dialog=ScreenManager.findTextItem(slot,0);
                dialog.setResourceId(-1);
                int[] menuTextIds={24,25,26};
                ListView list=new ListView(listArea.bounds,menuTextIds,(byte)4);
                SoundPlayer.pause();
                // The sound entry's text is built like the options label but from template 25:
                // text 30 for mode 0 and 29 otherwise.
                int modeTextId=SoundPlayer.playbackMode==0 ? 30 : 29;
                byte[] template=ImageLoader.loadBytes(25);
                byte[] modeText=GameLogic.loadStringResource(modeTextId);
                list.updateItem(ByteCodec.replaceSequence(template,ImageLoader.formatToken,modeText));
                ScreenManager.replaceSprite(listArea,list,true);
                if (menuTextIds.length>1)
                {
                        setSubScreen((byte)0);
                }
                else
                {
                        setSubScreen((byte)2);
                }
                ScreenManager.setSoftKeyIds(44,-1);
        }

        public final void updateGameMenu()
        {
                // gameMenuStep, set by setSubScreen in state 5, decides what the keys mean: step 0
                // is the option list, and steps 1 and 2 show dialog text.
                switch (Config.gameMenuStep)
                {
                        case 0:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        ListView list=(ListView)ScreenManager.findListView(ItemSlots.indexOfType((byte)7));
                                        // Entry 0 resumes, entry 1 toggles sound, and entry 2 asks
                                        // to quit (step 2).
                                        switch (list.selectedIndex)
                                        {
                                                case 0:
                                                {
                                                        goToState(Config.gameMenuBackState);
                                                        return;
                                                }
                                                case 1:
                                                {
                                                        // The label shows the mode being switched to: mode 0
                                                        // picks text 29 and becomes 1, any other mode picks
                                                        // 30 and becomes 0. Turning sound on does not start
                                                        // it here; exitGameMenu starts it when the menu
                                                        // closes.
                                                        int modeTextId=SoundPlayer.playbackMode==0 ? 29 : 30;
                                                        byte[] template=ImageLoader.loadBytes(25);
                                                        byte[] modeText=GameLogic.loadStringResource(modeTextId);
                                                        list.updateItem(ByteCodec.replaceSequence(template,ImageLoader.formatToken,modeText));
                                                        if (SoundPlayer.playbackMode==0)
                                                        {
                                                                SoundPlayer.playbackMode=1;
                                                                return;
                                                        }
                                                        SoundPlayer.playbackMode=0;
                                                        SoundPlayer.stop();
                                                        return;
                                                }
                                                case 2:
                                                {
                                                        setSubScreen((byte)2);
                                                        break;
                                                }
                                        }
                                        return;
                                }
                                break;
                        }
                        case 1:
                        {
                                // Step 1 returns to the list on either key.
                                if (EventQueue.isActive(17))
                                {
                                        setSubScreen((byte)0);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        setSubScreen((byte)0);
                                        return;
                                }
                                break;
                        }
                        case 2:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        // Quitting sets unwindAll so exitGameMenu and exitMessage
                                        // unwind every overlay level, and the menu returns to
                                        // state 11.
                                        Config.unwindAll=true;
                                        ScreenManager.resetState();
                                        Config.gameMenuBackState=11;
                                        if (Config.bonusRound)
                                        {
                                                Config.bonusRound=false;
                                        }
                                        if (Config.freeDressing)
                                        {
                                                Config.freeDressing=false;
                                        }
                                        Painter.saveState();
                                        changeState((short)12,(short)3);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        // Event 18 at step 2 goes back to the list when the
                                        // ListView has more than one entry, and closes the menu
                                        // otherwise.
                                        int count=((ListView)ScreenManager.findListView(ItemSlots.indexOfType((byte)7))).items.length;
                                        if (count>1)
                                        {
                                                setSubScreen((byte)0);
                                                return;
                                        }
                                        goToState(Config.gameMenuBackState);
                                }
                                break;
                        }
                }
        }

        public final void exitGameMenu()
        {
                // Removes the last item, the menu's item 7, and pops the menu's own level before
                // any further unwinding.
                ItemSlots.removeLast(1);
                popLevel();
                // With unwindAll set, every level is popped and the frame stack is emptied.
                while ((Config.unwindAll) && (stackSize>0))
                {
                        popLevel();
                        frameStackTop=-1;
                }
                // After a full unwind no item keeps focus.
                if (Config.unwindAll)
                {
                        ItemSlots.clearFocus();
                }
                Config.unwindAll=false;
                // Sound follows playbackMode on the way out: mode 0 stops it, and any other mode
                // starts sound 0.
                if (SoundPlayer.playbackMode==0)
                {
                        SoundPlayer.stop();
                        return;
                }
                if ((SoundPlayer.player!=null) && (SoundPlayer.pendingSoundId==0))
                {
                        SoundPlayer.startSound(0,(byte)1,-1);
                        return;
                }
                SoundPlayer.startSound(0,(byte)1,-1);
        }

        public final void enterMessage()
        {
                // pushScreen wrote the new frame at frameStackTop+1. Moving the top up first makes
                // popFrame read that frame and load it into Config.
                frameStackTop++;
                Config.lastAction=-1;
                popFrame();
                // subMode chooses the pushLevel flags: 2 gives flags 1 (fill panel plus suspended
                // layers), 1 gives flags 0, and anything else gives flags 2 (layers left running,
                // timers paused but the frame timers).
                if (Config.subMode==2)
                {
                        pushLevel(1);
                }
                else
                {
                        if (Config.subMode==1)
                        {
                                pushLevel(0);
                        }
                        else
                        {
                                pushLevel(2);
                        }
                }
                // dialogKind 1, from pushScreen kind 1, uses dialog item 8, and any other kind
                // uses item 7. The item is added unlocked, unlike the progress item in
                // enterLoading.
                Config.dialogItemType=7;
                if (Config.dialogKind==1)
                {
                        Config.dialogItemType=8;
                }
                if (Config.dialogItemType>=0)
                {
                        ItemSlots.addItem(Config.dialogItemType);
                        ItemSlots.setLocking(Config.dialogItemType,false);
                }
                // messageLeftKey and messageRightKey hold the soft-key commands set by setMessageKeys after
                // pushScreen. pushScreen itself resets them to -1, so a message with no
                // setMessageKeys call shows no commands.
                ScreenManager.setSoftKeyIds(Config.messageLeftKey,Config.messageRightKey);
                if (Config.timedMessage)
                {
                        // A timed message posts event 20 after 3000 ms, and updateMessage then
                        // plays the dialog backwards.
                        Config.idleTimerId=Ticker.scheduleEvent(3000,20,false);
                        Ticker.startTask(Config.idleTimerId);
                }
        }

        public final void updateMessage()
        {
                // Event 20 clears the timer and plays the dialog backwards without leaving. The
                // message closes later through event 16.
                if (EventQueue.isActive(20))
                {
                        if (Config.idleTimerId!=-1)
                        {
                                Ticker.cancelTask(Config.idleTimerId);
                                Config.idleTimerId=-1;
                        }
                        ItemSlots.setReversed(ItemSlots.indexOfType(Config.dialogItemType));
                        ItemSlots.setSuspended(ItemSlots.indexOfType(Config.dialogItemType),false);
                }
                else
                {
                        if ((EventQueue.isActive(17)) || (EventQueue.isActive(18)))
                        {
                                // The closing key is stored in lastAction before goToState, so the
                                // raising state can read it with event 29 once exitMessage has
                                // run.
                                if (EventQueue.isActive(17))
                                {
                                        Config.lastAction=17;
                                }
                                else
                                {
                                        Config.lastAction=18;
                                }
                                ItemSlots.setReversed(ItemSlots.indexOfType(Config.dialogItemType));
                                ItemSlots.setSuspended(ItemSlots.indexOfType(Config.dialogItemType),false);
                                goToState(Config.backState);
                        }
                        else
                        {
                                // Event 16 closes the message only when ItemSlots.isForward
                                // reports false for the dialog item, as after the reversal above.
                                // An event 16 while it runs forward is ignored.
                                if (EventQueue.isActive(16))
                                {
                                        if (!ItemSlots.isForward(Config.dialogItemType))
                                        {
                                                goToState(Config.backState);
                                        }
                                }
                        }
                }
        }

        public final void exitMessage()
        {
                // The dialog item is removed first, then the level pushed in enterMessage is
                // popped.
                if (Config.dialogItemType>=0)
                {
                        ItemSlots.removeItem(Config.dialogItemType);
                        Config.dialogItemType=-1;
                }
                popLevel();
                // With unwindAll set every frame is dropped, since all levels are about to be
                // popped.
                if (Config.unwindAll)
                {
                        frameStackTop=-1;
                }
                else
                {
                        // Otherwise the enclosing frame, if there is one, is restored into
                        // Config so a nested message returns to its parent's settings.
                        frameStackTop--;
                        if (frameStackTop>=0)
                        {
                                popFrame();
                        }
                        // Frames above the top are shifted down one slot. Example with two nested
                        // messages: the first push writes slot 0, and the second saves the first's
                        // settings back into slot 0 and writes slot 1. Closing the second moves
                        // the top to 0 and popFrame reloads the first. When the top reaches -1
                        // nothing is reloaded, so Config keeps the closed message's id, lastAction
                        // and backState for event 29.
                        for (int frame=frameStackTop+1;(frame<2) && (frameStack[frame+1]!=null);frame++)
                        {
                                for (int word=0;word<3;word++)
                                {
                                        frameStack[frame][word]=frameStack[frame+1][word];
                                }
                        }
                }
                // With unwindAll set, every level pushed by pushLevel is popped, not just the
                // message's own level.
                while ((Config.unwindAll) && (stackSize>0))
                {
                        popLevel();
                }
                Config.unwindAll=false;
                // endFrameRequested makes run post event 29 on the next frame.
                Config.endFrameRequested=true;
        }

        public final void enterLinkScreen()
        {
                ItemSlots.addItem((byte)0);
                ScreenManager.setSoftKeyLabels(-1,17,-1,18);
                ScreenManager.showLabels=false;
        }

        public final void updateLinkScreen()
        {
                // Event 31 leaves for state 11 and restarts sound 0. Event 30 opens a link and
                // stays on this screen.
                if (EventQueue.isActive(31))
                {
                        ScreenManager.resetState();
                        SoundPlayer.startSound(0,(byte)1,-1);
                        changeState((short)11,(short)3);
                }
                else
                {
                        if (EventQueue.isActive(30))
                        {
                                try
                                {
                                        String hostUrl=null;
                                        // The address comes from ButtonItem when loadLinkOptions
                                        // succeeds, otherwise from MenuItem when it has pending
                                        // items. A null or empty address opens nothing.
                                        if (ButtonItem.loadLinkOptions())
                                        {
                                                hostUrl=ButtonItem.selectedValue;
                                        }
                                        else
                                        {
                                                if (MenuItem.hasPendingItems())
                                                {
                                                        hostUrl=MenuItem.platformUrl;
                                                }
                                        }
                                        if ((hostUrl!=null) && (!hostUrl.equals("")))
                                        {
                                                try
                                                {
                                                        // The address goes to MIDlet.platformRequest. Every
                                                        // failure is caught and ignored, and the screen
                                                        // stays as it is.
                                                        CMIDlet.instance.platformRequest(hostUrl);
                                                        return;
                                                }
                                                catch (ConnectionNotFoundException webEx)
                                                {
                                                        return;
                                                }
                                                catch (Throwable ex)
                                                {
                                                        return;
                                                }
                                        }
                                }
                                catch (Exception ex)
                                {
                                        ex.printStackTrace();
                                }
                        }
                }
        }

        /**
         * Saves the current overlay level and starts a new one. Flag bit 1 adds the fill panel,
         * bit 2 leaves the layers below running, and bit 4 passes true to EventQueue.pushState.
         * Example: pause and the game menu use flags 5 (4|1), so a panel is added, the queue is
         * pushed with true, and bit 2 is clear, so the layers below freeze. Messages use 0, 1 or
         * 2.
         */
        private static void pushLevel(int flags)
        {
                if (savedSuspendedMasks==null)
                {
                        savedSuspendedMasks=new int[3];
                        savedMasksReplaced=new boolean[3];
                        savedLockingMasks=new int[3];
                        savedTickingMasks=new int[3];
                        savedTaskPauseMasks=new int[3];
                        savedHiddenMasks=new int[3];
                        savedFocusIndexes=new int[3];
                        stackSize=0;
                }
                ScreenManager.pushState();
                if ((flags & 4)!=0)
                {
                        EventQueue.pushState(true);
                }
                else
                {
                        EventQueue.pushState(false);
                }
                // Handlers and queued events are cleared after the queue state is saved, so the
                // new level starts with no events.
                EventQueue.clearHandlers();
                EventQueue.clearAll();
                savedHiddenMasks[stackSize]=ItemSlots.hiddenMask;
                // Flag bit 2 clear means the layers below are frozen: all are suspended and none
                // are ticking or locking. The old masks are kept so popLevel can restore them.
                // savedMasksReplaced records which case applied.
                if ((flags & 2)==0)
                {
                        savedMasksReplaced[stackSize]=true;
                        savedSuspendedMasks[stackSize]=ItemSlots.suspendedMask;
                        // Example: with 5 items, (1 << 5) - 1 = 31 sets bits 0 to 4 and suspends
                        // every one of them.
                        ItemSlots.suspendedMask=(1 << ItemSlots.count)-1;
                        savedTickingMasks[stackSize]=ItemSlots.tickingMask;
                        ItemSlots.tickingMask=0;
                        savedLockingMasks[stackSize]=ItemSlots.lockingMask;
                        ItemSlots.lockingMask=0;
                        ItemSlots.refreshInputLock();
                }
                else
                {
                        savedMasksReplaced[stackSize]=false;
                }
                // Focus is saved and then cleared, so the new level starts with no focused item.
                savedFocusIndexes[stackSize]=ItemSlots.focusIndex;
                ItemSlots.clearFocus();
                // Flag bit 1 adds a full-screen 128×160 fill panel, but only one at a time.
                // fillPanelDepth records the depth that owns it.
                if (((flags & 1)!=0) && (fillPanelDepth<0))
                {
                        FillRect fillPanel=new FillRect(0,0,128,160,0);
                        fillPanel.setFillMode((byte)4);
                        Widget[] widgets=new Widget[]{fillPanel};
                        if (widgets.length>0)
                        {
                                int layerIndex=ItemSlots.addItem((byte)81);
                                for (int index=0;index<widgets.length;index++)
                                {
                                        // Each widget's layer is its index in the array, so the
                                        // single panel is layer 0 of item 81.
                                        widgets[index].layer=(byte)index;
                                        ScreenManager.addSprite(layerIndex,widgets[index]);
                                }
                                fillPanelDepth=stackSize;
                        }
                }
                savedTaskPauseMasks[stackSize]=Ticker.getPausedMask();
                // Frozen levels pause every timer (-1000), while the others pause all but the frame
                // timers. In both cases the previous timer state was saved just above.
                if ((flags & 2)==0)
                {
                        Ticker.pauseTask(-1000);
                }
                else
                {
                        Ticker.pauseTasksExceptFrames();
                }
                // stackSize is incremented last, after every entry at the old depth has been
                // written.
                stackSize++;
        }

        private static void popLevel()
        {
                // Popping with no level pushed does nothing.
                if (stackSize<=0)
                {
                        return;
                }
                stackSize--;
                // The fill panel is removed and memory collected when unwinding reaches the depth
                // that created the panel.
                if (stackSize==fillPanelDepth)
                {
                        ItemSlots.removeItem((byte)81);
                        fillPanelDepth=-1;
                        System.gc();
                }
                // The queue is cleared before its saved state is restored, so events from the
                // closing level do not reach the level below.
                EventQueue.clearHandlers();
                EventQueue.clearAll();
                EventQueue.popState();
                Ticker.setPausedMask(savedTaskPauseMasks[stackSize]);
                ItemSlots.hiddenMask=(short)savedHiddenMasks[stackSize];
                ItemSlots.focusIndex=savedFocusIndexes[stackSize];
                // The layer masks are restored only if this level replaced them, so levels that
                // left layers running keep any mask changes made meanwhile.
                if (savedMasksReplaced[stackSize])
                {
                        ItemSlots.suspendedMask=savedSuspendedMasks[stackSize];
                        ItemSlots.tickingMask=savedTickingMasks[stackSize];
                        ItemSlots.lockingMask=savedLockingMasks[stackSize];
                }
                // ScreenManager's state is popped last, the reverse of pushLevel, which pushed it
                // first.
                ScreenManager.popState();
        }

        // Each frame holds: [0] screen id, [1] lastState<<16 | backState, [2] kind<<8 | timer flag<<7 | sub mode
        private void pushScreen(byte kind,int textId)
        {
                // If a frame is already active, that message's Config values are written back into
                // its slot, so exitMessage can restore them when the new message closes.
                if (frameStackTop>=0)
                {
                        frameStack[frameStackTop]=new int[3];
                        frameStack[frameStackTop][0]=Config.messageTextId;
                        frameStack[frameStackTop][1]=(Config.lastState & 0xffff) << 16 | Config.backState & 0xffff;
                        frameStack[frameStackTop][2]=0xff00 & Config.dialogKind << 8 | (Config.timedMessage ? 1 : 0) << 7 | 0x3f & Config.subMode;
                }
                // The new frame goes one slot above the top. With three slots, frameStackTop must
                // be at most 1 here.
                frameStack[frameStackTop+1]=new int[3];
                frameStack[frameStackTop+1][0]=textId;
                // Both halves hold the state that was active when the message was raised. The
                // message therefore returns to that state, and lastState records it for
                // getNavTarget.
                frameStack[frameStackTop+1][1]=(state & 0xffff) << 16 | state & 0xffff;
                // Only the kind is stored, so the timer flag and sub mode are 0 and enterMessage
                // pushes an untimed level with flags 2. Example: kind 1 with text 80, raised in
                // state 22, gives the frame {80, 0x00160016, 0x100}.
                frameStack[frameStackTop+1][2]=0xff00 & kind << 8;
                Config.messageLeftKey=-1;
                Config.messageRightKey=-1;
                // Switches directly to message state 4. redrawRequested is cleared only when the
                // message is raised from a state other than 4.
                changeState((short)4,(short)1);
                if (state!=4)
                {
                        redrawRequested=false;
                }
        }

        private static void setMessageKeys(int leftKey,int rightKey)
        {
                Config.messageLeftKey=leftKey;
                Config.messageRightKey=rightKey;
        }

        /**
         * Unpacks the frame at frameStackTop into Config. Example: {80, 0x00160016, 0x100} gives
         * messageTextId 80, lastState and backState 22, dialogKind 1, timedMessage false and
         * subMode 0.
         */
        private void popFrame()
        {
                Config.messageTextId=frameStack[frameStackTop][0];
                int packedStates=frameStack[frameStackTop][1];
                Config.lastState=(short)(packedStates >> 16);
                Config.backState=(short)packedStates;
                int packedDialog=frameStack[frameStackTop][2];
                Config.dialogKind=(byte)(packedDialog >> 8);
                Config.timedMessage=((packedDialog >> 7) & 1)==1;
                Config.subMode=packedDialog & 0x3f;
        }

        /**
         * Maps the state being shown, or about to be entered, to a menu: 0 for the game menu
         * (state 5), 1 for pause (state 6), -1 for none. Example: in state 22 it returns 0, so
         * event 0 with data 42 opens the game menu. In state 11 it returns 1.
         */
        private int getNavTarget()
        {
                short target=state;
                // During a switch the target state counts, unless the target is message state 4.
                if ((EventQueue.isActive(6)) && (requestedState!=4))
                {
                        target=requestedState;
                }
                if (target==3)
                {
                        target=pendingState;
                }
                // A message answers on behalf of the state that raised it, which pushScreen saved
                // as lastState.
                if (target==4)
                {
                        target=Config.lastState;
                }
                // States 2, 5 and 6 get no menu, so no menu opens over loading, the game menu or
                // pause.
                if (target==5)
                {
                        return(-1);
                }
                if (target==6)
                {
                        return(-1);
                }
                if (target==2)
                {
                        return(-1);
                }
                switch (target)
                {
                        case 4:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 20:
                        case 24:
                        case 25:
                        {
                                return(1);
                        }
                }
                return(0);
        }

        /**
         * Only saves the Painter state. Being static, it can be called without the instance.
         */
        public static void releaseMedia()
        {
                Painter.saveState();
        }
}
