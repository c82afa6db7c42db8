import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameLoop extends AppMode implements Runnable
{
        private static MainCanvas gameCanvas=null;
        private static GameLoop instance=null;
        private static long lastFrameTime;
        public static byte screenState=-1;
        private static byte previousScreenState=-1;
        public static int selectedIndex=-1;
        private static boolean resourcesLoaded;
        private static boolean loadingActive;
        private static int[] savedTimers;
        private static int[] savedCounts;
        private static int[] savedOffsets;
        private static boolean[] savedUsesTable;
        private static int[] savedDisplayIds;
        private static int[] savedTickIds;
        private static int[] savedBuffers;
        private static int stackSize;
        /**
         * The stack depth whose level owns the fill panel, or -1 when none is shown.
         */
        private static int loadingLayerIndex=-1;
        /**
         * Up to three message frames. Each holds three ints, in the layout pushScreen describes.
         */
        private int[][] frameStack=new int[3][];
        /**
         * -1 means no frame is active.
         */
        private byte frameStackTop=-1;

        public static GameLoop getInstance()
        {
                if (instance==null)
                {
                        instance=new GameLoop();
                }
                return instance;
        }

        private GameLoop()
        {
                gameCanvas=CMIDlet.canvas;
                // The first state is 8, switched to directly (nextState 1).
                changeState((short)8,(short)2);
        }

        /**
         * Runs one frame per pass until exitCode becomes 2. Nothing is done while the canvas is
         * paused except yielding.
         */
        public final void run()
        {
                while (CMIDlet.exitCode!=2)
                {
                        Thread.yield();
                        lastFrameTime=System.currentTimeMillis();
                        if (!MainCanvas.paused)
                        {
                                // Only one incoming event is taken per frame.
                                if (EventQueue.hasIncoming())
                                {
                                        EventQueue.takeIncoming();
                                }
                                Timers.update();
                                // endFrameRequested, set by exitMessage, is turned into event 29
                                // so the state handlers run with it this frame.
                                if (GameState.endFrameRequested)
                                {
                                        EventQueue.post(29);
                                }
                                if (EventQueue.isActive(0))
                                {
                                        MainCanvas.resetKeys();
                                        // The first test posts event 23 for this key. The second
                                        // clears the null events and opens the game menu only if
                                        // the current state maps to direction 0.
                                        if (EventQueue.isQueued(0,42))
                                        {
                                                EventQueue.post(23);
                                        }
                                        if (EventQueue.isQueued(0,42))
                                        {
                                                EventQueue.clearNullEvents(0,42);
                                                if (getTransitionDirection()==0)
                                                {
                                                        GameState.navPending=true;
                                                        GameState.navTarget=0;
                                                }
                                        }
                                }
                                // Event 21 opens the menu that fits the current state. With
                                // direction -1, navPending is set but no case matches, so it is
                                // simply cleared.
                                if (EventQueue.isActive(21))
                                {
                                        EventQueue.removeEvent(21);
                                        GameState.navPending=true;
                                        GameState.navTarget=getTransitionDirection();
                                        MainCanvas.cancelInput();
                                }
                                // Navigation waits while a transition (state 3) or a state switch
                                // (event 6) is in progress, so the saved return state is never an
                                // intermediate one.
                                if ((GameState.navPending) && (state!=3) && (!EventQueue.isActive(6)))
                                {
                                        GameState.navPending=false;
                                        switch (GameState.navTarget)
                                        {
                                                case 0:
                                                {
                                                        // savedStateA is where the game menu returns, and
                                                        // savedStateB is where pause returns.
                                                        GameState.savedStateA=state;
                                                        changeState((short)5,(short)1);
                                                        redrawRequested=false;
                                                        break;
                                                }
                                                case 1:
                                                {
                                                        GameState.savedStateB=state;
                                                        changeState((short)6,(short)1);
                                                        redrawRequested=false;
                                                        break;
                                                }
                                        }
                                }
                                Sound.update();
                                if ((EventQueue.hasAnyActive()) || (stateChanged))
                                {
                                        // Event 6 marks a state switch. During that frame no
                                        // dispatch or update happens; the switch is finished
                                        // instead.
                                        if (!EventQueue.isActive(6))
                                        {
                                                if (Layers.ownedMask!=0)
                                                {
                                                        Layers.updateOwnedItems();
                                                }
                                                if (EventQueue.hasEvents())
                                                {
                                                        EventQueue.dispatch();
                                                }
                                                updateState();
                                                // The end-frame request is consumed here, so event
                                                // 29 reaches updateState for exactly one frame.
                                                if (GameState.endFrameRequested)
                                                {
                                                        if (!EventQueue.isActive(6))
                                                        {
                                                                MainCanvas.switchPendingFlag=true;
                                                        }
                                                        GameState.endFrameRequested=false;
                                                        EventQueue.removeEvent(29);
                                                }
                                        }
                                        if (EventQueue.isActive(6))
                                        {
                                                if (redrawRequested)
                                                {
                                                        redraw();
                                                }
                                                else
                                                {
                                                        if (MainCanvas.switchPendingFlag)
                                                        {
                                                                gameCanvas.render((Graphics)null);
                                                                ((GameCanvas)gameCanvas).flushGraphics();
                                                        }
                                                }
                                                EventQueue.removeEvent(6);
                                                // nextState 1 switches directly. Any other value
                                                // sends the switch through requestedState, which
                                                // then becomes nextState, and remembers the real
                                                // target in pendingState.
                                                if (nextState!=1)
                                                {
                                                        boolean allowed=true;
                                                        // For nextState 3, resources for the target are
                                                        // prepared first. A refusal turns the switch into a
                                                        // direct one (nextState 1).
                                                        if (nextState==3)
                                                        {
                                                                allowed=Resources.prepareState(requestedState,(short)3);
                                                        }
                                                        // States 7, 26 and 27 are let through even when
                                                        // prepareState refuses.
                                                        if ((requestedState==7) || (requestedState==27) || (requestedState==26))
                                                        {
                                                                allowed=true;
                                                        }
                                                        if (allowed)
                                                        {
                                                                pendingState=requestedState;
                                                                requestedState=nextState;
                                                                stateChanged=true;
                                                        }
                                                        else
                                                        {
                                                                nextState=1;
                                                        }
                                                }
                                                // The transition state 3 is never recorded as
                                                // previousState, so handlers comparing previousState
                                                // see the real prior state.
                                                if (state!=3)
                                                {
                                                        previousState=state;
                                                }
                                                state=requestedState;
                                                Thread.yield();
                                                if (switchPending)
                                                {
                                                        // The data loaded matches the state finally reached:
                                                        // pendingState for a routed switch, or the new state
                                                        // otherwise.
                                                        if (nextState!=1)
                                                        {
                                                                Resources.loadStateData(pendingState);
                                                        }
                                                        else
                                                        {
                                                                Resources.loadStateData(state);
                                                        }
                                                        finishSwitch();
                                                }
                                        }
                                        EventQueue.clearAll();
                                }
                                // A pending screen switch forces a render now. frameReady is
                                // cleared first so the wait below lasts until the canvas reports
                                // the frame done.
                                if (MainCanvas.switchPendingFlag)
                                {
                                        MainCanvas.frameReady=false;
                                        gameCanvas.render((Graphics)null);
                                        ((GameCanvas)gameCanvas).flushGraphics();
                                }
                                while (!MainCanvas.frameReady)
                                {
                                        Thread.yield();
                                }
                                // Below 10000 bytes of free heap a collection is forced each
                                // frame.
                                if (Runtime.getRuntime().freeMemory()<10000L)
                                {
                                        System.gc();
                                }
                                // keep each frame at least this many milliseconds long
                                long frameTimeTarget=20L;
                                // The elapsed-time test >=0 ends the wait at once if the clock
                                // steps backwards. Otherwise the frame is padded to 20 ms, which
                                // caps the loop at about 50 frames per second.
                                while ((System.currentTimeMillis()-lastFrameTime>=0L) && (System.currentTimeMillis()-lastFrameTime<frameTimeTarget))
                                {
                                        Thread.yield();
                                }
                        }
                }
                // Reached only after exitCode is set to 2, for example from the main menu's exit
                // confirmation.
                CMIDlet.midlet.destroyApp(false);
        }

        /**
         * Applies sub-screen sub. In state 5 it updates the game menu widgets and
         * GameState.subState. Otherwise it records sub as screenState (keeping the previous value)
         * and updates the round widgets, but only in state 22. Outside 22 the call just presets
         * screenState for the next state's enter method.
         */
        private void handleState(byte sub)
        {
                if (state==5)
                {
                        byte choice=sub;
                        GameState.subState=sub;
                        switch (choice)
                        {
                                case 0:
                                {
                                        ListWidget list=(ListWidget)MainCanvas.getWidget(Layers.indexOfType((byte)7));
                                        UiElement element=list;
                                        list.setFocused(true);
                                        element.setVisible(true);
                                        MainCanvas.getTextItem(Layers.indexOfType((byte)7),0).setEnabled(false);
                                        MainCanvas.setCommands(44,-1);
                                        return;
                                }
                                case 1:
                                case 2:
                                {
                                        ListWidget list=(ListWidget)MainCanvas.getWidget(Layers.indexOfType((byte)7));
                                        UiElement element=list;
                                        list.setFocused(false);
                                        element.setVisible(false);
                                        widget dialog=MainCanvas.getTextItem(Layers.indexOfType((byte)7),0);
                                        dialog.setEnabled(true);
                                        if (choice==2)
                                        {
                                                if ((GameState.level>0) && (!GameState.menuLocked))
                                                {
                                                        dialog.setText(80);
                                                }
                                                else
                                                {
                                                        dialog.setText(22);
                                                }
                                                MainCanvas.setCommands(52,53);
                                        }
                                        break;
                                }
                        }
                        return;
                }
                // previousScreenState lets updateRound case 5 tell which screen led to it (8 or
                // 11).
                previousScreenState=screenState;
                screenState=sub;
                switch (state)
                {
                        case 22:
                        {
                                switch (sub)
                                {
                                        case 0:
                                        {
                                                if (Layers.containsType(13))
                                                {
                                                        Layers.removeItem((byte)13);
                                                }
                                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)14),2).setEnabled(true);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(Tables.softKeyCodes[GameState.level]);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),1).setStyle((byte)4);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),1).setText(Tables.digitKeyCodes[GameState.level]);
                                                if (GameState.level==3)
                                                {
                                                        MainCanvas.getSlotLabel(Layers.indexOfType((byte)11),0).setOffsetX(30,false);
                                                        MainCanvas.getSlotLabel(Layers.indexOfType((byte)11),0).setOffset(4,0);
                                                }
                                                else
                                                {
                                                        MainCanvas.getSlotLabel(Layers.indexOfType((byte)11),0).setOffsetX(29,false);
                                                        MainCanvas.getSlotLabel(Layers.indexOfType((byte)11),0).setOffset(-4,0);
                                                }
                                                MainCanvas.setCommands(41,57);
                                                return;
                                        }
                                        case 1:
                                        {
                                                if (Layers.containsType(13))
                                                {
                                                        Layers.removeItem((byte)13);
                                                }
                                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)14),2).setEnabled(true);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setStyle((byte)7);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(Tables.pairCodes[GameState.stageIndex][0]);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),1).setContent("".getBytes());
                                                if (GameState.level==3)
                                                {
                                                        MainCanvas.getSlotLabel(Layers.indexOfType((byte)11),0).setOffsetX(30,false);
                                                        return;
                                                }
                                                return;
                                        }
                                        case 2:
                                        {
                                                if (Layers.containsType(16))
                                                {
                                                        Layers.removeItem((byte)16);
                                                        int lblIdx=Layers.indexOfType((byte)14);
                                                        MainCanvas.getTextItem(lblIdx,1).setText(65);
                                                }
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setStyle((byte)3);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(Tables.pairCodes[GameState.stageIndex][1]);
                                                MainCanvas.setCommands(41,57);
                                                return;
                                        }
                                        case 3:
                                        {
                                                int badge=Layers.indexOfType((byte)14);
                                                MainCanvas.getTextItem(badge,1).setStyle((byte)3);
                                                MainCanvas.getTextItem(badge,1).setText(261);
                                                MainCanvas.getTextItem(badge,0).setText(65);
                                                Menu.values[8]=0;
                                                Menu.setMode(8);
                                                MainCanvas.setCommands(44,43);
                                                return;
                                        }
                                        case 4:
                                        {
                                                if (Layers.containsType(16))
                                                {
                                                        Layers.removeItem((byte)16);
                                                }
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(Tables.tripleTable[GameState.stageIndex][Game.selectedSlot][1]);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),1).setContent("".getBytes());
                                                MainCanvas.setCommands(41,57);
                                                return;
                                        }
                                        case 5:
                                        {
                                                // Commands are offered only when no counter change
                                                // and no direction are pending.
                                                if ((Game.blinkCounter==0) && (Game.menuDirection==0))
                                                {
                                                        MainCanvas.setCommands(41,57);
                                                }
                                                else
                                                {
                                                        MainCanvas.setCommands(-1,57);
                                                }
                                                // Any running animation timer is cancelled before a
                                                // new one starts, so only one timer drives layer 13.
                                                if (Game.animationTimerId>=0)
                                                {
                                                        Timers.cancelTimer(Game.animationTimerId);
                                                        Game.animationTimerId=-1;
                                                }
                                                Game.tickCounter=0;
                                                Layers.addItem((byte)13);
                                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)14),2).setEnabled(false);
                                                // The timer posts event 45 every 300 ms. updateRound
                                                // case 5 handles its data values 0 and 1.
                                                Game.animationTimerId=Timers.scheduleDataTimer(300,45,0,false);
                                                Timers.setActive(Game.animationTimerId);
                                                return;
                                        }
                                        case 6:
                                        {
                                                if (Layers.containsType(13))
                                                {
                                                        Layers.removeItem((byte)13);
                                                }
                                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)14),2).setEnabled(true);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(Tables.tripleTable[GameState.stageIndex][Game.selectedSlot][2]);
                                                return;
                                        }
                                        case 7:
                                        {
                                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)11),1).setEnabled(false);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(Tables.tripleCodes[GameState.stageIndex][0]);
                                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)11),0).setOffsetX(29,false);
                                                if (GameState.level==3)
                                                {
                                                        MainCanvas.getSlotLabel(Layers.indexOfType((byte)11),0).setOffset(-4,0);
                                                        return;
                                                }
                                                return;
                                        }
                                        case 8:
                                        {
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(Game.isLayoutMatched(GameState.stageIndex) ? Tables.tripleCodes[GameState.stageIndex][1] : Tables.tripleCodes[GameState.stageIndex][2]);
                                                return;
                                        }
                                        case 9:
                                        {
                                                if (Layers.containsType(13))
                                                {
                                                        Layers.removeItem((byte)13);
                                                }
                                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)14),2).setEnabled(true);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(Tables.breakdown[GameState.level]);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),1).setText(Tables.bandCodesB[GameState.level]);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),1).setIconType((byte)0);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),1).setStyle((byte)4);
                                                return;
                                        }
                                        case 10:
                                        {
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(Tables.bandCodesC[GameState.level]);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),1).setText(Tables.bandCodesB[GameState.level]);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),1).setIconType((byte)0);
                                                return;
                                        }
                                        case 11:
                                        {
                                                if (Layers.containsType(13))
                                                {
                                                        Layers.removeItem((byte)13);
                                                }
                                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)14),2).setEnabled(true);
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(Game.isLayoutMatched(Tables.keyCount+GameState.stepIndex) ? Tables.bandPairs[GameState.stepIndex][0] : Tables.bandPairs[GameState.stepIndex][1]);
                                                return;
                                        }
                                        case 12:
                                        {
                                                if (Layers.containsType(13))
                                                {
                                                        Layers.removeItem((byte)13);
                                                }
                                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)14),2).setEnabled(true);
                                                int msgResId=0;
                                                // menuRow is banded against fieldWidth and
                                                // fieldHeight: below width, within width..height
                                                // inclusive, or above height. Each band picks one
                                                // message.
                                                if (Game.menuRow<Game.fieldWidth)
                                                {
                                                        msgResId=303;
                                                }
                                                else if ((Game.menuRow>=Game.fieldWidth) && (Game.menuRow<=Game.fieldHeight))
                                                {
                                                        msgResId=302;
                                                }
                                                else if (Game.menuRow>Game.fieldHeight)
                                                {
                                                        msgResId=301;
                                                }
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(msgResId);
                                                MainCanvas.setCommands(41,-1);
                                                return;
                                        }
                                        case 13:
                                        {
                                                int msgResId=0;
                                                if (Game.menuRow<Game.fieldWidth)
                                                {
                                                        msgResId=309;
                                                }
                                                else if ((Game.menuRow>=Game.fieldWidth) && (Game.menuRow<=Game.fieldHeight))
                                                {
                                                        msgResId=308;
                                                }
                                                else if (Game.menuRow>Game.fieldHeight)
                                                {
                                                        msgResId=310;
                                                }
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(msgResId);
                                                MainCanvas.setCommands(-1,57);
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
         * Wardrobe list (Menu mode 10). The selection and preview are cleared so no earlier choice
         * shows.
         */
        public final void enterWardrobe()
        {
                Menu.setMode(10);
                Game.clearSelection();
                Game.clearPreview();
                MainCanvas.setCommands(44,47);
        }

        public final void updateWardrobe()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Menu.moveLeft();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Menu.moveRight();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        widget item=MainCanvas.getTextItem(Layers.indexOfType((byte)78),Menu.cursor);
                        // Maps the chosen item code to an equipment slot 0–5. Codes 69 and 68 also
                        // load the current id of that slot's pair.
                        switch (item.code)
                        {
                                case 69:
                                {
                                        GameState.equipSlot=1;
                                        GameState.equipValue=GameState.equipIds[1];
                                        break;
                                }
                                case 68:
                                {
                                        GameState.equipSlot=2;
                                        GameState.equipValue=GameState.equipIds[0];
                                        break;
                                }
                                case 67:
                                {
                                        GameState.equipSlot=5;
                                        break;
                                }
                                case 71:
                                {
                                        GameState.equipSlot=3;
                                        break;
                                }
                                case 72:
                                {
                                        GameState.equipSlot=4;
                                        break;
                                }
                                case 70:
                                {
                                        GameState.equipSlot=0;
                                        break;
                                }
                        }
                        changeState((short)27,(short)3);
                        return;
                }
                if (EventQueue.isActive(18))
                {
                        if (GameState.menuLocked)
                        {
                                pushScreen((byte)1,297);
                                setPendingInput(52,53);
                                return;
                        }
                        if (GameState.inSelection)
                        {
                                // During a selection step, the step's table entry (26 for this
                                // screen) decides whether leaving here completes the step. The
                                // direction depends on whether the layout matches.
                                if (Tables.byteTable20[Tables.keyCount+GameState.stepIndex]==26)
                                {
                                        if (Game.isLayoutMatched(Tables.keyCount+GameState.stepIndex))
                                        {
                                                Game.menuDirection=1;
                                        }
                                        else
                                        {
                                                Game.menuDirection=0;
                                        }
                                        Game.blinkCounter=0;
                                        changeState((short)22,(short)3);
                                        return;
                                }
                        }
                        else
                        {
                                if (Tables.byteTable20[GameState.stageIndex]==26)
                                {
                                        if (Game.isLayoutMatched(GameState.stageIndex))
                                        {
                                                Game.menuDirection=1;
                                                Game.blinkCounter=3;
                                        }
                                        else
                                        {
                                                Game.menuDirection=-1;
                                                Game.blinkCounter=0;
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
                                // Screen 297 is the locked-menu confirmation. Confirming (17)
                                // saves the outfit first. menu slot 9 then points at the new entry
                                // only while fewer than 20 are stored.
                                if (GameState.currentScreen==297)
                                {
                                        if (GameState.lastAction==17)
                                        {
                                                Game.saveOutfit();
                                                if (Game.savedStateCount<20)
                                                {
                                                        Menu.values[9]=Game.savedStateCount-1;
                                                }
                                        }
                                        Game.prepareBrowse();
                                        Game.refreshList();
                                        changeState((short)20,(short)3);
                                }
                        }
                }
        }

        /**
         * Opens the editor for the chosen slot. Slots 1 and 2 also offer command 73, the colour
         * picker.
         */
        public final void enterSlotEditor()
        {
                Layers.addItem((byte)79);
                Game.clearSelection();
                Game.clearPreview();
                Game.showSlot(GameState.equipSlot);
                if ((GameState.equipSlot==2) || (GameState.equipSlot==1))
                {
                        MainCanvas.setCommands(73,59);
                }
                else
                {
                        MainCanvas.setCommands(-1,59);
                }
                // An empty slot (-1) is advanced to its first item so the editor never opens on
                // nothing.
                if (GameState.equipState[GameState.equipSlot]==-1)
                {
                        Game.nextItem(GameState.equipSlot);
                }
        }

        public final void updateSlotEditor()
        {
                if (EventQueue.isActive(17))
                {
                        changeState((short)28,(short)3);
                        return;
                }
                if (EventQueue.isQueued(0,-3))
                {
                        Game.previousItem(GameState.equipSlot);
                        // Command 73 is shown only while slot 1 or 2 holds an item.
                        if ((GameState.equipSlot==2) || (GameState.equipSlot==1))
                        {
                                if (GameState.equipState[GameState.equipSlot]==-1)
                                {
                                        MainCanvas.setCommands(-1,59);
                                }
                                else
                                {
                                        MainCanvas.setCommands(73,59);
                                }
                                return;
                        }
                }
                else if (EventQueue.isQueued(0,-4))
                {
                        Game.nextItem(GameState.equipSlot);
                        if ((GameState.equipSlot==2) || (GameState.equipSlot==1))
                        {
                                if (GameState.equipState[GameState.equipSlot]==-1)
                                {
                                        MainCanvas.setCommands(-1,59);
                                }
                                else
                                {
                                        MainCanvas.setCommands(73,59);
                                }
                                return;
                        }
                }
                else if (EventQueue.isActive(18))
                {
                        if ((GameState.inSelection) && (!GameState.menuLocked))
                        {
                                // Table value 27 marks this screen as the one that ends the
                                // selection step. Otherwise, leaving returns to the topic list
                                // (26).
                                if (Tables.byteTable20[Tables.keyCount+GameState.stepIndex]==27)
                                {
                                        if (Game.isLayoutMatched(Tables.keyCount+GameState.stepIndex))
                                        {
                                                Game.menuDirection=1;
                                        }
                                        else
                                        {
                                                Game.menuDirection=0;
                                        }
                                        Game.blinkCounter=0;
                                        changeState((short)22,(short)3);
                                }
                                else
                                {
                                        changeState((short)26,(short)3);
                                }
                        }
                        else
                        {
                                if ((Tables.byteTable20[GameState.stageIndex]==27) && (!GameState.menuLocked))
                                {
                                        if (Game.isLayoutMatched(GameState.stageIndex))
                                        {
                                                Game.menuDirection=1;
                                                Game.blinkCounter=3;
                                        }
                                        else
                                        {
                                                Game.menuDirection=-1;
                                                Game.blinkCounter=0;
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
         * The colour picker starts on the group of the id currently stored for the slot being
         * edited (index 0 for slot 2, index 1 for slot 1).
         */
        public final void enterColorPicker()
        {
                Menu.setMode(11);
                Game.clearSelection();
                Game.clearPreview();
                if (GameState.equipSlot==2)
                {
                        GameState.selectedEquip=Game.isFirstGroup(GameState.equipIds[0]);
                }
                else
                {
                        GameState.selectedEquip=Game.isFirstGroup(GameState.equipIds[1]);
                }
                MainCanvas.switchPendingFlag=true;
                MainCanvas.setCommands(-1,59);
        }

        public final void updateColorPicker()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Menu.moveUp();
                        Game.previewItem(Menu.cursor);
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Menu.moveDown();
                        Game.previewItem(Menu.cursor);
                        return;
                }
                if (EventQueue.isQueued(0,-3))
                {
                        Menu.moveLeft();
                        Game.previewItem(Menu.cursor);
                        return;
                }
                if (EventQueue.isQueued(0,-4))
                {
                        Menu.moveRight();
                        Game.previewItem(Menu.cursor);
                        return;
                }
                if (EventQueue.isActive(18))
                {
                        // The picked colour is stored for slot 2 or slot 1 only; other slots
                        // record just equipValue.
                        GameState.equipValue=Menu.cursor;
                        if (GameState.equipSlot==2)
                        {
                                GameState.equipIds[0]=Menu.cursor;
                        }
                        if (GameState.equipSlot==1)
                        {
                                GameState.equipIds[1]=Menu.cursor;
                        }
                        if ((GameState.inSelection) && (!GameState.menuLocked))
                        {
                                // Table value 28 marks the colour picker as the screen that ends
                                // the step.
                                if (Tables.byteTable20[Tables.keyCount+GameState.stepIndex]==28)
                                {
                                        if (Game.isLayoutMatched(Tables.keyCount+GameState.stepIndex))
                                        {
                                                Game.menuDirection=1;
                                        }
                                        else
                                        {
                                                Game.menuDirection=0;
                                        }
                                        Game.blinkCounter=0;
                                        changeState((short)22,(short)3);
                                }
                                else
                                {
                                        changeState((short)27,(short)3);
                                }
                        }
                        else
                        {
                                if ((Tables.byteTable20[GameState.stageIndex]==28) && (!GameState.menuLocked))
                                {
                                        if (Game.isLayoutMatched(GameState.stageIndex))
                                        {
                                                Game.menuDirection=1;
                                                Game.blinkCounter=3;
                                        }
                                        else
                                        {
                                                Game.menuDirection=-1;
                                                Game.blinkCounter=0;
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

        /**
         * Starts a background load in group 2. updateTransition closes the state once loading
         * finishes.
         */
        public final void enterTransition()
        {
                GameState.exitRequested=true;
                MainCanvas.switchPendingFlag=true;
                System.gc();
                Resources.beginGroup(2);
        }

        public final void updateTransition()
        {
                if (!Resources.isLoading())
                {
                        closeState();
                        Resources.closeLoader();
                        GameState.exitRequested=false;
                        Resources.endGroup(2);
                        System.gc();
                }
        }

        public final void enterLoading()
        {
                MainCanvas.overlayActive=false;
                int screenH=((Displayable)gameCanvas).getHeight();
                // Screens shorter than 160 px scroll the 160 px layout up by the shortfall. For
                // example, a 128 px screen adds -32 to scrollY.
                if (screenH<160)
                {
                        MainCanvas.scrollY+=screenH-160;
                }
                Layers.reset();
                Resources.init();
                Media.init();
                Resources.beginGroup(2);
                Resources.prepareState(pendingState,(short)2);
                Layers.addItem((byte)1);
                Layers.setChecked((byte)1,true);
                Layers.setSuspended(Layers.indexOfType((byte)1),true);
                // A repeating 100 ms timer posts event 27, which paces the progress bar.
                GameState.dialogTimerId=Timers.scheduleTimer(100,27,true);
                Timers.setActive(GameState.dialogTimerId);
                loadingActive=false;
                stateChanged=true;
        }

        /**
         * Advances the loading bar, and once loading ends, waits for a one-second timer (event 37)
         * before closing. Any Throwable is swallowed, so a failing frame is simply tried again on
         * the next pass.
         */
        public final void updateLoading()
        {
                try
                {
                        boolean fastMode=false;
                        if (EventQueue.isActive(27))
                        {
                                fastMode=true;
                        }
                        if ((!resourcesLoaded) && (loadingActive))
                        {
                                Menu.resetView();
                                resourcesLoaded=true;
                        }
                        if (!EventQueue.isActive(37))
                        {
                                short position=Layers.getPosition((byte)1);
                                // Percent loaded, scaled to the bar's positions. For example, 30
                                // of 120 items gives 25%, and with 11 positions that is 25*10/100
                                // = position 2. Once loading is done the bar is forced to its last
                                // position.
                                int loadPercent=Resources.loadedCount*100/Resources.totalCount;
                                if (loadingActive)
                                {
                                        loadPercent=100;
                                }
                                loadPercent=loadPercent*(Resources.getTotalProgress(1)-1)/100;
                                // The bar moves only on a tick of the 100 ms timer. Between ticks
                                // the method returns early, so it advances at most once per tick.
                                if (loadPercent!=position)
                                {
                                        if (!fastMode)
                                        {
                                                Thread.yield();
                                                return;
                                        }
                                        Layers.setItemPosition((byte)1,loadPercent);
                                }
                                // Loading is finished, so the group is closed and the repeating
                                // timer is replaced by a one-shot 1000 ms timer. resetView runs
                                // once more on the next frame through resourcesLoaded.
                                if ((!loadingActive) && (!Resources.isLoading()))
                                {
                                        Resources.endGroup(2);
                                        loadingActive=true;
                                        Timers.cancelTimer(GameState.dialogTimerId);
                                        GameState.dialogTimerId=Timers.scheduleTimer(1000,37,false);
                                        Timers.setActive(GameState.dialogTimerId);
                                        Menu.resetView();
                                }
                        }
                        else
                        {
                                Timers.cancelTimer(GameState.dialogTimerId);
                                GameState.dialogTimerId=-1;
                                closeState();
                                Resources.closeLoader();
                        }
                }
                catch (Throwable ex)
                {
                }
        }

        public final void enterSoundPrompt()
        {
                Layers.addItem((byte)2);
                MainCanvas.overlayActive=true;
                MainCanvas.setCommands(52,53);
        }

        public final void updateSoundPrompt()
        {
                // Key 17 turns sound on (mode 1) and key 18 turns it off (mode 0), before moving
                // on to state 10.
                if ((EventQueue.isActive(17)) || (EventQueue.isActive(18)))
                {
                        if (EventQueue.isActive(17))
                        {
                                Sound.mode=1;
                        }
                        else
                        {
                                Sound.mode=0;
                        }
                        changeState((short)10,(short)3);
                }
        }

        public final void enterLogo()
        {
                Layers.addItem((byte)4);
                MainCanvas.overlayActive=false;
                GameState.dialogTimerId=Timers.scheduleTimer(1000,37,false);
                Timers.setActive(GameState.dialogTimerId);
        }

        public final void updateLogo()
        {
                if (EventQueue.isActive(37))
                {
                        Timers.cancelTimer(GameState.dialogTimerId);
                        GameState.dialogTimerId=-1;
                        changeState((short)10,(short)3);
                }
        }

        public final void enterSplash()
        {
                Layers.addItem((byte)3);
                Sound.play(0,(byte)1,-1);
                MainCanvas.overlayActive=false;
                GameState.dialogTimerId=Timers.scheduleTimer(7000,37,false);
                Timers.setActive(GameState.dialogTimerId);
        }

        public final void updateSplash()
        {
                // The splash ends after 7000 ms or on any key (event 0).
                if ((EventQueue.isActive(37)) || (EventQueue.isActive(0)))
                {
                        Timers.cancelTimer(GameState.dialogTimerId);
                        GameState.dialogTimerId=-1;
                        changeState((short)11,(short)3);
                }
        }

        public final void enterMainMenu()
        {
                MainCanvas.overlayActive=true;
                Layers.addItem((byte)5);
                Menu.setMode(0);
                MainCanvas.setCommands(44,-1);
        }

        public final void updateMainMenu()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Menu.moveLeft();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Menu.moveRight();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        widget item=MainCanvas.getTextItem(Layers.indexOfType((byte)6),Menu.cursor);
                        // Codes 37 and 35 ask for confirmation. Screen 20 (new game) and screen 19
                        // (exit) are both answered below through event 29.
                        switch (item.code)
                        {
                                case 42:
                                {
                                        changeState((short)12,(short)3);
                                        break;
                                }
                                case 38:
                                {
                                        Sound.stop();
                                        changeState((short)7,(short)3);
                                        break;
                                }
                                case 37:
                                {
                                        pushScreen((byte)0,20);
                                        setPendingInput(52,53);
                                        return;
                                }
                                case 35:
                                {
                                        pushScreen((byte)0,19);
                                        setPendingInput(52,53);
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
                        if (GameState.lastAction==17)
                        {
                                // Confirming screen 19 ends the run loop.
                                if (GameState.currentScreen==19)
                                {
                                        CMIDlet.exitCode=2;
                                        return;
                                }
                                // Confirming screen 20 wipes progress and then shows screen 21
                                // with only command 45.
                                if (GameState.currentScreen==20)
                                {
                                        Game.resetProgress();
                                        Game.introShown=0;
                                        Game.startNew();
                                        Media.release();
                                        Menu.values[9]=0;
                                        pushScreen((byte)0,21);
                                        setPendingInput(45,-1);
                                }
                        }
                        else
                        {
                                if ((GameState.lastAction==18) && (GameState.currentScreen==20))
                                {
                                        MainCanvas.setLocked(true);
                                        goToState(GameState.backState);
                                }
                        }
                }
        }

        public final void enterPlayMenu()
        {
                Layers.addItem((byte)5);
                Menu.setMode(1);
                MainCanvas.setCommands(44,43);
        }

        public final void updatePlayMenu()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Menu.moveLeft();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Menu.moveRight();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        widget item=MainCanvas.getTextItem(Layers.indexOfType((byte)6),Menu.cursor);
                        switch (item.code)
                        {
                                case 7:
                                {
                                        GameState.mode=5;
                                        Menu.values[9]=0;
                                        GameState.menuLocked=true;
                                        Game.prepareBrowse();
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
                                        // The first play shows the intro. handleState(0) presets
                                        // screenState for enterChapter.
                                        if (Game.introShown==0)
                                        {
                                                Game.introShown=1;
                                                handleState((byte)0);
                                                changeState((short)21,(short)3);
                                                return;
                                        }
                                        // With saved progress, the player must confirm before
                                        // starting (screen 84).
                                        if (GameState.level>0)
                                        {
                                                pushScreen((byte)0,84);
                                                setPendingInput(52,53);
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
                        Menu.values[Menu.activeIndex]=0;
                        changeState((short)11,(short)3);
                        return;
                }
                if (EventQueue.isActive(29))
                {
                        // After screen 84, key 18 resets progress. Either answer then enters the
                        // board intro (23).
                        if (GameState.lastAction!=17)
                        {
                                if (GameState.lastAction==18)
                                {
                                        Game.resetProgress();
                                }
                        }
                        changeState((short)23,(short)3);
                }
        }

        /**
         * Builds the chapter screen for screenState, which handleState set before the switch.
         * Cases 2 and 3 add a counter layer showing 2.
         */
        public final void enterChapter()
        {
                Layers.addItem((byte)5);
                int buttonSlot=Layers.addItem((byte)14);
                Layers.addItem((byte)11);
                switch (screenState)
                {
                        case 0:
                        {
                                MainCanvas.getTextItem(buttonSlot,0).setText(262);
                                break;
                        }
                        case 1:
                        {
                                MainCanvas.getTextItem(buttonSlot,0).setText(263);
                                break;
                        }
                        case 2:
                        {
                                Layers.addItem((byte)13);
                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)14),2).setEnabled(false);
                                Layers.addItem((byte)12);
                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(264);
                                MainCanvas.getTextItem(Layers.indexOfType((byte)13),3).setText(-1);
                                MainCanvas.getTextItem(Layers.indexOfType((byte)13),4).setText(-1);
                                MainCanvas.getTextItem(Layers.indexOfType((byte)13),1).setContent(TextUtil.toBytes(2));
                                break;
                        }
                        case 3:
                        {
                                Layers.addTypedItem();
                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)14),2).setEnabled(false);
                                Layers.addItem((byte)12);
                                MainCanvas.getTextItem(Layers.indexOfType((byte)14),0).setText(265);
                                MainCanvas.getTextItem(Layers.indexOfType((byte)13),3).setText(-1);
                                MainCanvas.getTextItem(Layers.indexOfType((byte)13),4).setText(-1);
                                MainCanvas.getTextItem(Layers.indexOfType((byte)13),1).setContent(TextUtil.toBytes(2));
                                break;
                        }
                }
                MainCanvas.setCommands(41,54);
        }

        public final void updateChapter()
        {
                if (EventQueue.isActive(17))
                {
                        // Each chapter page advances screenState and reloads state 21. Page 3
                        // continues to the board intro.
                        switch (screenState)
                        {
                                case 0:
                                {
                                        handleState((byte)1);
                                        changeState((short)21,(short)3);
                                        break;
                                }
                                case 1:
                                {
                                        handleState((byte)2);
                                        changeState((short)21,(short)3);
                                        break;
                                }
                                case 2:
                                {
                                        handleState((byte)3);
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
                if (EventQueue.isActive(18))
                {
                        changeState((short)23,(short)3);
                }
        }

        public final void enterBoardIntro()
        {
                Layers.addItem((byte)5);
                Layers.addItem((byte)15);
                // The layout for the current level is loaded before the board appears.
                Game.loadLayout(Tables.digitKeyCodes[GameState.level]);
                MainCanvas.setCommands(41,57);
        }

        public final void updateBoardIntro()
        {
                MainCanvas.setBlinking(false);
                MainCanvas.setLocked(true);
                if (EventQueue.isActive(17))
                {
                        MainCanvas.setBlinking(true);
                        Layers.addItem((byte)8);
                        MainCanvas.setCommands(-1,-1);
                        // Confirming starts a 3000 ms timer. Event 37 then opens the round (state
                        // 22).
                        GameState.dialogTimerId=Timers.scheduleTimer(3000,37,false);
                        Timers.setActive(GameState.dialogTimerId);
                }
                else
                {
                        if (EventQueue.isActive(18))
                        {
                                // Leaving asks for confirmation: screen 80 when a level is in
                                // progress, screen 22 at level 0. The answer comes back as event
                                // 29.
                                if (GameState.level!=0)
                                {
                                        pushScreen((byte)1,80);
                                }
                                else
                                {
                                        pushScreen((byte)1,22);
                                }
                                setPendingInput(52,53);
                        }
                        else
                        {
                                if (EventQueue.isActive(37))
                                {
                                        Timers.cancelTimer(GameState.dialogTimerId);
                                        GameState.dialogTimerId=-1;
                                        changeState((short)22,(short)3);
                                }
                                else
                                {
                                        if (EventQueue.isActive(29))
                                        {
                                                if (GameState.lastAction==17)
                                                {
                                                        if (GameState.currentScreen==80)
                                                        {
                                                                Media.release();
                                                        }
                                                        changeState((short)12,(short)3);
                                                }
                                                else
                                                {
                                                        if (GameState.lastAction==18)
                                                        {
                                                                goToState(GameState.backState);
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }

        public final void enterRound()
        {
                MainCanvas.overlayActive=true;
                Layers.addItem((byte)5);
                Layers.addItem((byte)14);
                Layers.addItem((byte)11);
                // Coming from the board intro starts at sub-screen 0. Returning from a play screen
                // resumes at 11 during a selection step, or at 8 otherwise.
                if (previousState==23)
                {
                        handleState((byte)0);
                }
                else
                {
                        if (GameState.inSelection)
                        {
                                handleState((byte)11);
                        }
                        else
                        {
                                handleState((byte)8);
                        }
                }
                MainCanvas.setCommands(41,57);
        }

        public final void updateRound()
        {
                // Returning from the game menu (state 5) re-enters the round so its widgets are
                // rebuilt.
                if (previousState==5)
                {
                        goToState((short)22);
                }
                MainCanvas.setLocked(true);
                MainCanvas.overlayActive=true;
                switch (screenState)
                {
                        case 0:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        handleState((byte)1);
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                if (GameState.level!=0)
                                                {
                                                        pushScreen((byte)1,80);
                                                }
                                                else
                                                {
                                                        pushScreen((byte)1,22);
                                                }
                                                setPendingInput(52,53);
                                        }
                                        else
                                        {
                                                if (EventQueue.isActive(29))
                                                {
                                                        if (GameState.lastAction==17)
                                                        {
                                                                Media.release();
                                                                changeState((short)12,(short)3);
                                                        }
                                                        else
                                                        {
                                                                if (GameState.lastAction==18)
                                                                {
                                                                        goToState(GameState.backState);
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
                                        handleState((byte)2);
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                if (GameState.level!=0)
                                                {
                                                        pushScreen((byte)1,80);
                                                }
                                                else
                                                {
                                                        pushScreen((byte)1,22);
                                                }
                                                setPendingInput(52,53);
                                        }
                                        else
                                        {
                                                if (EventQueue.isActive(29))
                                                {
                                                        if (GameState.lastAction==17)
                                                        {
                                                                Media.release();
                                                                changeState((short)12,(short)3);
                                                        }
                                                        else
                                                        {
                                                                if (GameState.lastAction==18)
                                                                {
                                                                        goToState(GameState.backState);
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
                                        handleState((byte)3);
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                if (GameState.level!=0)
                                                {
                                                        pushScreen((byte)1,80);
                                                }
                                                else
                                                {
                                                        pushScreen((byte)1,22);
                                                }
                                                setPendingInput(52,53);
                                        }
                                        else
                                        {
                                                if (EventQueue.isActive(29))
                                                {
                                                        if (GameState.lastAction==17)
                                                        {
                                                                Media.release();
                                                                changeState((short)12,(short)3);
                                                        }
                                                        else
                                                        {
                                                                if (GameState.lastAction==18)
                                                                {
                                                                        goToState(GameState.backState);
                                                                }
                                                        }
                                                }
                                        }
                                }
                                break;
                        }
                        case 3:
                        {
                                if (EventQueue.isQueued(0,-1))
                                {
                                        Menu.moveLeft();
                                        return;
                                }
                                if (EventQueue.isQueued(0,-2))
                                {
                                        Menu.moveRight();
                                        return;
                                }
                                if (EventQueue.isActive(17))
                                {
                                        widget item=MainCanvas.getTextItem(Layers.indexOfType((byte)16),Menu.cursor);
                                        // Finds the table row whose first column matches the
                                        // chosen item. Column 3 becomes the counter change, and a
                                        // zero change gives direction -1.
                                        for (int slot=0;slot<Menu.groupSizes[8].length;slot++)
                                        {
                                                if (item.code==Tables.tripleTable[GameState.stageIndex][slot][0])
                                                {
                                                        Game.selectedSlot=slot;
                                                        if (Tables.tripleTable[GameState.stageIndex][slot][3]!=0)
                                                        {
                                                                Game.menuDirection=0;
                                                        }
                                                        else
                                                        {
                                                                Game.menuDirection=-1;
                                                        }
                                                        Game.blinkCounter=Tables.tripleTable[GameState.stageIndex][slot][3];
                                                }
                                        }
                                        handleState((byte)4);
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                handleState((byte)2);
                                        }
                                }
                                break;
                        }
                        case 4:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        Game.menuColumn+=Game.blinkCounter;
                                        // menuRow never goes above 23.
                                        if (Game.menuRow+Game.menuDirection<=23)
                                        {
                                                Game.menuRow+=Game.menuDirection;
                                        }
                                        handleState((byte)5);
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                if (GameState.level!=0)
                                                {
                                                        pushScreen((byte)1,80);
                                                }
                                                else
                                                {
                                                        pushScreen((byte)1,22);
                                                }
                                                setPendingInput(52,53);
                                        }
                                        else
                                        {
                                                if (EventQueue.isActive(29))
                                                {
                                                        switch (GameState.currentScreen)
                                                        {
                                                                case 305:
                                                                case 306:
                                                                case 307:
                                                                {
                                                                        if (GameState.lastAction==17)
                                                                        {
                                                                                handleState((byte)5);
                                                                        }
                                                                        break;
                                                                }
                                                                case 22:
                                                                case 80:
                                                                {
                                                                        if (GameState.lastAction==17)
                                                                        {
                                                                                Media.release();
                                                                                changeState((short)12,(short)3);
                                                                        }
                                                                        else
                                                                        {
                                                                                if (GameState.lastAction==18)
                                                                                {
                                                                                        goToState(GameState.backState);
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
                                        switch (GameState.currentScreen)
                                        {
                                                case 22:
                                                case 80:
                                                {
                                                        if (GameState.lastAction==17)
                                                        {
                                                                Media.release();
                                                                changeState((short)12,(short)3);
                                                        }
                                                        else
                                                        {
                                                                if (GameState.lastAction==18)
                                                                {
                                                                        goToState(GameState.backState);
                                                                }
                                                        }
                                                        break;
                                                }
                                                case 85:
                                                {
                                                        Game.resetRound();
                                                        if (GameState.lastAction==17)
                                                        {
                                                                handleState((byte)0);
                                                        }
                                                        else
                                                        {
                                                                if (GameState.lastAction==18)
                                                                {
                                                                        changeState((short)12,(short)3);
                                                                }
                                                        }
                                                        break;
                                                }
                                                case 292:
                                                {
                                                        if (GameState.lastAction==17)
                                                        {
                                                                MainCanvas.setLocked(true);
                                                                handleState((byte)9);
                                                        }
                                                        break;
                                                }
                                        }
                                        return;
                                }
                                // Data 0 of the animation timer steps the animation while its
                                // layer exists.
                                if (EventQueue.isQueued(45,0))
                                {
                                        if (Layers.containsType(13))
                                        {
                                                Game.stepAnimation();
                                        }
                                        return;
                                }
                                // Data 1 ends the animation. It shows the counter, reveals menuRow
                                // slots, and checks whether the round is over.
                                if (EventQueue.isQueued(45,1))
                                {
                                        if (Game.blinkCounter>0)
                                        {
                                                MainCanvas.getTextItem(Layers.indexOfType((byte)13),1).setContent(TextUtil.toBytes(Game.menuColumn));
                                        }
                                        Thread.yield();
                                        for (int slot=0;slot<Game.menuRow;slot++)
                                        {
                                                MainCanvas.getSlotWidget(Layers.indexOfType((byte)13),slot).setVisible(true);
                                        }
                                        MainCanvas.setBlinking(true);
                                        MainCanvas.setLocked(true);
                                        // A row count of 0 or less ends the round with screen 85.
                                        // The canvas is repainted at once so the dialog appears
                                        // before the next frame.
                                        if (Game.menuRow<=0)
                                        {
                                                pushScreen((byte)1,85);
                                                Layers.setOrder((byte)8,0);
                                                setPendingInput(52,53);
                                                ((Canvas)gameCanvas).repaint();
                                                ((Canvas)gameCanvas).serviceRepaints();
                                                return;
                                        }
                                        // The final check passes at the key stage when the counter
                                        // is below the level threshold, or past the last stage.
                                        if (((GameState.stageIndex==Tables.keyCount) && (Game.menuColumn<Game.rowOffsets[GameState.level])) || (GameState.stageIndex==Tables.keyCount+Tables.digitKeyCodes.length))
                                        {
                                                handleState((byte)12);
                                                return;
                                        }
                                        MainCanvas.setCommands(41,57);
                                        MainCanvas.setBlinking(false);
                                        return;
                                }
                                if ((EventQueue.isActive(17)) && (!EventQueue.isQueued(45,0)) && (!EventQueue.isQueued(45,1)))
                                {
                                        if (previousScreenState==8)
                                        {
                                                Menu.cursor=0;
                                                Menu.scrollPos=0;
                                                Menu.values[8]=0;
                                                Game.clearStage();
                                                // Stage 3, 6, 9 and so on close a level. Falling
                                                // below the level threshold then advances a level,
                                                // or finishes the game on the last level.
                                                GameState.stageIndex++;
                                                // every third stage ends a level
                                                if (((GameState.stageIndex % 3)==0) && (GameState.stageIndex!=0))
                                                {
                                                        if (Game.menuColumn<Game.rowOffsets[GameState.level])
                                                        {
                                                                if ((GameState.level+1)<Tables.digitKeyCodes.length)
                                                                {
                                                                        GameState.level++;
                                                                        Game.advanceLevel();
                                                                        GameState.stepIndex++;
                                                                        changeState((short)23,(short)3);
                                                                        return;
                                                                }
                                                                handleState((byte)12);
                                                                return;
                                                        }
                                                        // Otherwise the level is passed, and screen 292 is
                                                        // shown before the breakdown (sub-screen 9).
                                                        if (Layers.containsType(13))
                                                        {
                                                                Layers.removeItem((byte)13);
                                                        }
                                                        MainCanvas.getSlotLabel(Layers.indexOfType((byte)14),2).setEnabled(true);
                                                        pushScreen((byte)1,292);
                                                        setPendingInput(41,-1);
                                                        return;
                                                }
                                                handleState((byte)1);
                                                return;
                                        }
                                        // After a selection step, the level advances directly, or
                                        // the game finishes on the last level.
                                        if (previousScreenState==11)
                                        {
                                                if ((GameState.level+1)<Tables.digitKeyCodes.length)
                                                {
                                                        Menu.cursor=0;
                                                        Menu.scrollPos=0;
                                                        Menu.values[8]=0;
                                                        Game.clearStage();
                                                        GameState.level++;
                                                        Game.advanceLevel();
                                                        GameState.stepIndex++;
                                                        GameState.inSelection=false;
                                                        changeState((short)23,(short)3);
                                                        return;
                                                }
                                                handleState((byte)12);
                                                return;
                                        }
                                        handleState((byte)6);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (GameState.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setPendingInput(52,53);
                                        return;
                                }
                                break;
                        }
                        case 6:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        // A positive counter change shows sub-screen 7 first.
                                        // Otherwise the stage ends here, following the same level
                                        // rules as case 5.
                                        if (Game.blinkCounter>0)
                                        {
                                                handleState((byte)7);
                                                return;
                                        }
                                        Menu.cursor=0;
                                        Menu.scrollPos=0;
                                        Menu.values[8]=0;
                                        Game.clearStage();
                                        GameState.stageIndex++;
                                        if (((GameState.stageIndex % 3)==0) && (GameState.stageIndex!=0))
                                        {
                                                if (Game.menuColumn<Game.rowOffsets[GameState.level])
                                                {
                                                        if ((GameState.level+1)<Tables.digitKeyCodes.length)
                                                        {
                                                                GameState.level++;
                                                                Game.advanceLevel();
                                                                GameState.stepIndex++;
                                                                changeState((short)23,(short)3);
                                                                return;
                                                        }
                                                        handleState((byte)12);
                                                        return;
                                                }
                                                if (Layers.containsType(13))
                                                {
                                                        Layers.removeItem((byte)13);
                                                }
                                                MainCanvas.getSlotLabel(Layers.indexOfType((byte)14),2).setEnabled(true);
                                                pushScreen((byte)1,292);
                                                setPendingInput(41,-1);
                                                return;
                                        }
                                        handleState((byte)1);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (GameState.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setPendingInput(52,53);
                                        return;
                                }
                                if (EventQueue.isActive(29))
                                {
                                        switch (GameState.currentScreen)
                                        {
                                                case 22:
                                                case 80:
                                                {
                                                        if (GameState.lastAction==17)
                                                        {
                                                                Media.release();
                                                                changeState((short)12,(short)3);
                                                                return;
                                                        }
                                                        if (GameState.lastAction==18)
                                                        {
                                                                goToState(GameState.backState);
                                                                return;
                                                        }
                                                        break;
                                                }
                                                case 292:
                                                {
                                                        if (GameState.lastAction==17)
                                                        {
                                                                MainCanvas.setLocked(true);
                                                                handleState((byte)9);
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
                                        if (Game.hasStageData(GameState.stageIndex))
                                        {
                                                Game.loadStage(GameState.stageIndex);
                                        }
                                        else
                                        {
                                                Game.clearStage();
                                        }
                                        // The stage's table entry names the state that plays it. A
                                        // stored stage is loaded first, and without one the stage
                                        // starts clear.
                                        changeState((short)Tables.byteTable20[GameState.stageIndex],(short)3);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (GameState.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setPendingInput(52,53);
                                        return;
                                }
                                if (EventQueue.isActive(29))
                                {
                                        if (GameState.lastAction==17)
                                        {
                                                Media.release();
                                                changeState((short)12,(short)3);
                                                return;
                                        }
                                        if (GameState.lastAction==18)
                                        {
                                                goToState(GameState.backState);
                                                return;
                                        }
                                }
                                break;
                        }
                        case 8:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        Game.menuColumn+=Game.blinkCounter;
                                        if (Game.menuRow+Game.menuDirection<=23)
                                        {
                                                Game.menuRow+=Game.menuDirection;
                                        }
                                        // Rows 7, 15 and 19 show a stage message depending on each
                                        // row's flag. The test for 7 is inverted compared with 15
                                        // and 19.
                                        if (((Game.menuRow==7) && (!Game.reachedStageSeven)) || ((Game.menuRow==15) && (Game.reachedStageFifteen)) || ((Game.menuRow==19) && (Game.reachedStageNineteen)))
                                        {
                                                pushScreen((byte)1,Game.stageCode());
                                                setPendingInput(41,-1);
                                                return;
                                        }
                                        handleState((byte)5);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (GameState.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setPendingInput(52,53);
                                        return;
                                }
                                if (EventQueue.isActive(29))
                                {
                                        switch (GameState.currentScreen)
                                        {
                                                case 305:
                                                case 306:
                                                case 307:
                                                {
                                                        if (GameState.lastAction==17)
                                                        {
                                                                handleState((byte)5);
                                                                return;
                                                        }
                                                        break;
                                                }
                                                case 22:
                                                case 80:
                                                {
                                                        if (GameState.lastAction==17)
                                                        {
                                                                Media.release();
                                                                changeState((short)12,(short)3);
                                                                return;
                                                        }
                                                        if (GameState.lastAction==18)
                                                        {
                                                                goToState(GameState.backState);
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
                                        handleState((byte)10);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (GameState.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setPendingInput(52,53);
                                        return;
                                }
                                if (EventQueue.isActive(29))
                                {
                                        if (GameState.lastAction==17)
                                        {
                                                Media.release();
                                                changeState((short)12,(short)3);
                                                return;
                                        }
                                        if (GameState.lastAction==18)
                                        {
                                                goToState(GameState.backState);
                                                return;
                                        }
                                }
                                break;
                        }
                        case 10:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        // inSelection makes the play screens read the table at
                                        // keyCount+stepIndex instead of stageIndex.
                                        GameState.inSelection=true;
                                        if (Game.hasStageData(Tables.keyCount+GameState.stepIndex))
                                        {
                                                Game.loadStage(Tables.keyCount+GameState.stepIndex);
                                        }
                                        else
                                        {
                                                Game.clearStage();
                                        }
                                        changeState((short)Tables.byteTable20[Tables.keyCount+GameState.stepIndex],(short)3);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        if (GameState.level!=0)
                                        {
                                                pushScreen((byte)1,80);
                                        }
                                        else
                                        {
                                                pushScreen((byte)1,22);
                                        }
                                        setPendingInput(52,53);
                                        return;
                                }
                                if (EventQueue.isActive(29))
                                {
                                        if (GameState.lastAction==17)
                                        {
                                                Media.release();
                                                changeState((short)12,(short)3);
                                                return;
                                        }
                                        if (GameState.lastAction==18)
                                        {
                                                goToState(GameState.backState);
                                                return;
                                        }
                                }
                                break;
                        }
                        case 11:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        Game.menuColumn+=Game.blinkCounter;
                                        if (Game.menuRow+Game.menuDirection<=23)
                                        {
                                                Game.menuRow+=Game.menuDirection;
                                        }
                                        if (((Game.menuRow==7) && (!Game.reachedStageSeven)) || ((Game.menuRow==15) && (Game.reachedStageFifteen)) || ((Game.menuRow==19) && (Game.reachedStageNineteen)))
                                        {
                                                pushScreen((byte)1,Game.stageCode());
                                                setPendingInput(41,-1);
                                        }
                                        else
                                        {
                                                handleState((byte)5);
                                        }
                                }
                                else
                                {
                                        if (EventQueue.isActive(18))
                                        {
                                                if (GameState.level!=0)
                                                {
                                                        pushScreen((byte)1,80);
                                                }
                                                else
                                                {
                                                        pushScreen((byte)1,22);
                                                }
                                                setPendingInput(52,53);
                                        }
                                        else
                                        {
                                                if (EventQueue.isActive(29))
                                                {
                                                        switch (GameState.currentScreen)
                                                        {
                                                                case 305:
                                                                case 306:
                                                                case 307:
                                                                {
                                                                        if (GameState.lastAction==17)
                                                                        {
                                                                                handleState((byte)5);
                                                                        }
                                                                        break;
                                                                }
                                                                case 22:
                                                                case 80:
                                                                {
                                                                        if (GameState.lastAction==17)
                                                                        {
                                                                                Media.release();
                                                                                changeState((short)12,(short)3);
                                                                        }
                                                                        else
                                                                        {
                                                                                if (GameState.lastAction==18)
                                                                                {
                                                                                        goToState(GameState.backState);
                                                                                }
                                                                        }
                                                                        break;
                                                                }
                                                        }
                                                }
                                        }
                                }
                                // Leaving sub-screen 11 always ends the selection step, whatever
                                // key was pressed.
                                GameState.inSelection=false;
                                return;
                        }
                        case 12:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        handleState((byte)13);
                                        return;
                                }
                                break;
                        }
                        case 13:
                        {
                                // Progress is reset on every frame of sub-screen 13 until key 18
                                // returns to state 12.
                                Game.resetProgress();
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
                Layers.addItem((byte)5);
                Menu.setMode(2);
                MainCanvas.setCommands(44,43);
        }

        public final void updateHelpMenu()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Menu.moveLeft();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Menu.moveRight();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        widget item=MainCanvas.getTextItem(Layers.indexOfType((byte)6),Menu.cursor);
                        // Only selectable rows act. Each help entry sets the mode and resets that
                        // mode's saved page counter before state 20 opens.
                        if (Menu.canSelect(Menu.cursor))
                        {
                                switch (item.code)
                                {
                                        case 6:
                                        {
                                                GameState.mode=4;
                                                Menu.values[7]=0;
                                                break;
                                        }
                                        case 5:
                                        {
                                                GameState.mode=3;
                                                Menu.values[6]=0;
                                                break;
                                        }
                                        case 4:
                                        {
                                                GameState.mode=2;
                                                Menu.values[5]=0;
                                                break;
                                        }
                                        case 3:
                                        {
                                                GameState.mode=1;
                                                Menu.values[4]=0;
                                                break;
                                        }
                                        case 2:
                                        {
                                                GameState.mode=0;
                                                Menu.values[3]=0;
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
                                Menu.values[Menu.activeIndex]=0;
                                changeState((short)12,(short)3);
                        }
                }
        }

        public final void enterExtrasMenu()
        {
                Layers.addItem((byte)5);
                Menu.setMode(12);
                MainCanvas.setCommands(44,43);
        }

        public final void updateExtrasMenu()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Menu.moveLeft();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Menu.moveRight();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        widget item=MainCanvas.getTextItem(Layers.indexOfType((byte)6),Menu.cursor);
                        if (Menu.canSelect(Menu.cursor))
                        {
                                switch (item.code)
                                {
                                        case 17:
                                        {
                                                GameState.mode=4;
                                                break;
                                        }
                                        case 13:
                                        {
                                                GameState.mode=3;
                                                break;
                                        }
                                        case 15:
                                        {
                                                GameState.mode=2;
                                                break;
                                        }
                                        case 11:
                                        {
                                                GameState.mode=1;
                                                break;
                                        }
                                        case 9:
                                        {
                                                GameState.mode=0;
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
                                Menu.values[Menu.activeIndex]=0;
                                changeState((short)11,(short)3);
                        }
                }
        }

        public final void enterOptions()
        {
                Layers.addItem((byte)5);
                Menu.setMode(13);
                // The label depends on sound mode: 30 when sound is off, 29 when it is on.
                byte[] cryptData=Resources.loadBytes(36);
                int capId=Sound.mode==0 ? 30 : 29;
                byte[] capArray=Game.loadStringResource(capId);
                byte[] decrypted=TextUtil.decode(cryptData,Resources.cryptKey,capArray);
                MainCanvas.getTextItem(Layers.indexOfType((byte)6),0).setContent(decrypted);
                MainCanvas.setCommands(44,43);
        }

        public final void updateOptions()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Menu.moveLeft();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Menu.moveRight();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        widget item=MainCanvas.getTextItem(Layers.indexOfType((byte)6),Menu.cursor);
                        if (Menu.canSelect(Menu.cursor))
                        {
                                switch (item.code)
                                {
                                        case 37:
                                        {
                                                pushScreen((byte)0,20);
                                                setPendingInput(52,53);
                                                return;
                                        }
                                        case 36:
                                        {
                                                byte[] cryptData=Resources.loadBytes(36);
                                                int capId;
                                                // Toggles sound. The label switches to show the new
                                                // setting, and music starts or stops with it.
                                                if (Sound.mode==0)
                                                {
                                                        capId=29;
                                                        Sound.mode=1;
                                                        Sound.play(0,(byte)1,-1);
                                                }
                                                else
                                                {
                                                        capId=30;
                                                        Sound.mode=0;
                                                        Sound.stop();
                                                }
                                                byte[] capArray=Game.loadStringResource(capId);
                                                item.setContent(TextUtil.decode(cryptData,Resources.cryptKey,capArray));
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
                                Menu.values[Menu.activeIndex]=0;
                                changeState((short)11,(short)3);
                        }
                        else
                        {
                                if (EventQueue.isActive(29))
                                {
                                        switch (GameState.currentScreen)
                                        {
                                                case 20:
                                                {
                                                        if (GameState.lastAction==17)
                                                        {
                                                                Game.resetProgress();
                                                                Game.introShown=0;
                                                                Game.startNew();
                                                                Media.release();
                                                                Menu.values[9]=0;
                                                                pushScreen((byte)0,21);
                                                                setPendingInput(45,-1);
                                                                return;
                                                        }
                                                        else
                                                        {
                                                                if (GameState.lastAction==18)
                                                                {
                                                                        MainCanvas.setLocked(true);
                                                                        goToState(GameState.backState);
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
                Layers.addItem((byte)5);
                switch (GameState.mode)
                {
                        case 0:
                        {
                                Menu.setMode(3);
                                break;
                        }
                        case 2:
                        {
                                Menu.setMode(5);
                                break;
                        }
                        case 3:
                        {
                                Menu.setMode(6);
                                break;
                        }
                        case 4:
                        {
                                Menu.setMode(7);
                                break;
                        }
                        case 1:
                        {
                                Menu.setMode(4);
                                break;
                        }
                        case 5:
                        {
                                Menu.setMode(9);
                                break;
                        }
                }
                MainCanvas.setCommands(44,43);
        }

        public final void updateTopicList()
        {
                if (EventQueue.isQueued(0,-1))
                {
                        Menu.moveLeft();
                        return;
                }
                if (EventQueue.isQueued(0,-2))
                {
                        Menu.moveRight();
                        return;
                }
                if (EventQueue.isActive(17))
                {
                        widget item=MainCanvas.getTextItem(Layers.indexOfType((byte)9),Menu.cursor);
                        GameState.optionValue=item.code;
                        switch (GameState.mode)
                        {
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
                                        // row holds equipState values, followed by the two equip
                                        // ids.
                                        if (Game.savedStates[Menu.cursor]==null)
                                        {
                                                Game.clearStage();
                                                Game.prepareBrowse();
                                                Game.refreshList();
                                        }
                                        else
                                        {
                                                for (int i1=0;i1<GameState.equipState.length;i1++)
                                                {
                                                        GameState.equipState[i1]=Game.savedStates[Menu.cursor][i1];
                                                }
                                                // a stored -1 means the default entry 8
                                                GameState.equipIds[0]=Game.savedStates[Menu.cursor][GameState.equipState.length]==-1 ? 8 : (int)Game.savedStates[Menu.cursor][GameState.equipState.length];
                                                GameState.equipIds[1]=Game.savedStates[Menu.cursor][GameState.equipState.length+1]==-1 ? 8 : (int)Game.savedStates[Menu.cursor][GameState.equipState.length+1];
                                                for (int i1=0;i1<GameState.equipCodes.length;i1++)
                                                {
                                                        if (GameState.equipState[i1]!=-1)
                                                        {
                                                                GameState.equipCodes[i1]=Game.applyItemSelection(i1,GameState.equipState[i1]);
                                                        }
                                                        else
                                                        {
                                                                GameState.equipCodes[i1]=-1;
                                                        }
                                                }
                                        }
                                        Menu.values[10]=0;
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
                                // Back from the locked browse returns to state 12 and unlocks the
                                // menu.
                                if (GameState.menuLocked)
                                {
                                        GameState.menuLocked=false;
                                        Media.release();
                                        changeState((short)12,(short)3);
                                        return;
                                }
                                changeState((short)13,(short)3);
                        }
                }
        }

        public final void enterPageViewer()
        {
                Layers.addItem((byte)5);
                int line=Layers.addItem((byte)17);
                MainCanvas.getTextItem(line,0).setText(GameState.optionValue);
                MainCanvas.getTextItem(line,1).setText(GameState.optionValue+1);
                // Pages run from 399 to 409 in steps of 2 (text id and the id after it). The back
                // arrow is hidden on the first page and the forward arrow on the last.
                if (GameState.optionValue==399)
                {
                        Layers.findEffectByKind(line,65556).setEnabled(false);
                }
                if (GameState.optionValue<409)
                {
                        MainCanvas.setCommands(41,57);
                }
                else
                {
                        if (GameState.optionValue==409)
                        {
                                Layers.findEffectByKind(line,131092).setEnabled(false);
                                MainCanvas.setCommands(-1,57);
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
                // Both right (-4) and key 17 page forward. Any other input returns before the
                // re-enter.
                if (EventQueue.isQueued(0,-4))
                {
                        if (GameState.optionValue<409)
                        {
                                GameState.optionValue+=2;
                                Menu.values[Menu.activeIndex]++;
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
                                if (GameState.optionValue<409)
                                {
                                        GameState.optionValue+=2;
                                        Menu.values[Menu.activeIndex]++;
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
                                        if (GameState.optionValue>399)
                                        {
                                                GameState.optionValue-=2;
                                                Menu.values[Menu.activeIndex]--;
                                        }
                                }
                                else
                                {
                                        return;
                                }
                        }
                }
                // Re-enters state 16 so the new page is built.
                changeState((short)16,(short)1);
        }

        public final void enterEntryViewer()
        {
                Layers.addItem((byte)5);
                int line=Layers.addItem((byte)18);
                MainCanvas.getTextItem(line,0).setText(GameState.optionValue);
                MainCanvas.getTextItem(line,1).setText(GameState.optionValue+1);
                // Only the first byte of the string resource is shown. An empty resource gives
                // null content.
                byte[] optionData=Game.loadStringResource(GameState.optionValue);
                widget textItem=MainCanvas.getTextItem(line,2);
                // only the first byte of the resource is shown
                byte[] firstByte;
                if (0<optionData.length && 1<=optionData.length)
                {
                        firstByte=new byte[1];
                        System.arraycopy(optionData,0,firstByte,0,1);
                }
                else
                {
                        firstByte=null;
                }
                textItem.setContent(firstByte);
                if (GameState.optionValue==311)
                {
                        Layers.findEffectByKind(line,65556).setEnabled(false);
                }
                // Entries run from 311 to 397.
                if (GameState.optionValue<397)
                {
                        MainCanvas.setCommands(41,57);
                }
                else
                {
                        if (GameState.optionValue==397)
                        {
                                MainCanvas.setCommands(-1,57);
                                Layers.findEffectByKind(line,131092).setEnabled(false);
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
                if (EventQueue.isQueued(0,-4))
                {
                        if (GameState.optionValue<397)
                        {
                                GameState.optionValue+=2;
                                Menu.values[Menu.activeIndex]++;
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
                                if (GameState.optionValue<397)
                                {
                                        GameState.optionValue+=2;
                                        Menu.values[Menu.activeIndex]++;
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
                                        if (GameState.optionValue>311)
                                        {
                                                GameState.optionValue-=2;
                                                Menu.values[Menu.activeIndex]--;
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
                Layers.addItem((byte)5);
                Layers.addItem((byte)20);
                MainCanvas.setCommands(41,57);
        }

        public final void updateSlideViewer()
        {
                if (EventQueue.isActive(17))
                {
                        Layers.setSuspended(Layers.indexOfType((byte)20),false);
                        // Position 8 of layer 20 is the end of a slide, so the next slide
                        // (optionValue + 3) opens. At position 6 of slide 478, the last one, the
                        // forward command is removed.
                        if (Layers.getPosition((byte)20)==8)
                        {
                                GameState.optionValue+=3;
                                Menu.values[Menu.activeIndex]++;
                                changeState((short)18,(short)3);
                        }
                        if ((Layers.getPosition((byte)20)==6) && (GameState.optionValue==478))
                        {
                                MainCanvas.setCommands(-1,57);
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
                Layers.addItem((byte)5);
                int line=Layers.addItem((byte)19);
                MainCanvas.getTextItem(line,0).setText(GameState.optionValue);
                MainCanvas.getTextItem(line,1).setText(GameState.optionValue+1);
                // Mode 4 pages run from 411 to 429 and mode 2 pages from 431 to 449. Other modes
                // set no commands.
                if (GameState.mode==4)
                {
                        if (GameState.optionValue==411)
                        {
                                Layers.findEffectByKind(line,65556).setEnabled(false);
                        }
                        if (GameState.optionValue<429)
                        {
                                MainCanvas.setCommands(41,57);
                        }
                        else
                        {
                                if (GameState.optionValue==429)
                                {
                                        Layers.findEffectByKind(line,131092).setEnabled(false);
                                        MainCanvas.setCommands(-1,57);
                                }
                        }
                }
                else
                {
                        if (GameState.mode==2)
                        {
                                if (GameState.optionValue==431)
                                {
                                        Layers.findEffectByKind(line,65556).setEnabled(false);
                                }
                                if (GameState.optionValue<449)
                                {
                                        MainCanvas.setCommands(41,57);
                                }
                                else
                                {
                                        if (GameState.optionValue==449)
                                        {
                                                Layers.findEffectByKind(line,131092).setEnabled(false);
                                                MainCanvas.setCommands(-1,57);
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
                if (EventQueue.isQueued(0,-4))
                {
                        if (GameState.mode==4)
                        {
                                if (GameState.optionValue<429)
                                {
                                        GameState.optionValue+=2;
                                        Menu.values[Menu.activeIndex]++;
                                        changeState((short)19,(short)1);
                                }
                        }
                        else
                        {
                                if (GameState.mode==2)
                                {
                                        if (GameState.optionValue<449)
                                        {
                                                GameState.optionValue+=2;
                                                Menu.values[Menu.activeIndex]++;
                                                changeState((short)19,(short)1);
                                        }
                                }
                        }
                }
                else
                {
                        if (EventQueue.isActive(17))
                        {
                                if (GameState.mode==4)
                                {
                                        if (GameState.optionValue<429)
                                        {
                                                GameState.optionValue+=2;
                                                Menu.values[Menu.activeIndex]++;
                                                changeState((short)19,(short)1);
                                                return;
                                        }
                                }
                                else
                                {
                                        if (GameState.mode==2)
                                        {
                                                if (GameState.optionValue<449)
                                                {
                                                        GameState.optionValue+=2;
                                                        Menu.values[Menu.activeIndex]++;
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
                                        if (GameState.mode==4)
                                        {
                                                if (GameState.optionValue>411)
                                                {
                                                        GameState.optionValue-=2;
                                                        Menu.values[Menu.activeIndex]--;
                                                        changeState((short)19,(short)1);
                                                }
                                        }
                                        else
                                        {
                                                if (GameState.mode==2)
                                                {
                                                        if (GameState.optionValue>431)
                                                        {
                                                                GameState.optionValue-=2;
                                                                Menu.values[Menu.activeIndex]--;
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
                Layers.addItem((byte)5);
                Layers.addItem((byte)10);
                int line=Layers.addItem((byte)10);
                // Cursor positions 0–4 map to the info text ids 10, 12, 16, 14 and 18.
                switch (Menu.cursor)
                {
                        case 4:
                        {
                                MainCanvas.getTextItem(line,0).setText(18);
                                break;
                        }
                        case 3:
                        {
                                MainCanvas.getTextItem(line,0).setText(14);
                                break;
                        }
                        case 2:
                        {
                                MainCanvas.getTextItem(line,0).setText(16);
                                break;
                        }
                        case 1:
                        {
                                MainCanvas.getTextItem(line,0).setText(12);
                                break;
                        }
                        case 0:
                        {
                                MainCanvas.getTextItem(line,0).setText(10);
                                break;
                        }
                }
                MainCanvas.setCommands(-1,43);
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
                Layers.addItem((byte)5);
                Layers.addItem((byte)10);
                int line=Layers.addItem((byte)10);
                MainCanvas.getTextItem(line,0).setText(66);
                MainCanvas.setCommands(-1,43);
        }

        public final void updateCredits()
        {
                if (EventQueue.isActive(18))
                {
                        changeState((short)11,(short)3);
                }
        }

        /**
         * Pause freezes the layers below and adds a fill panel (flags 5). The previous overlay
         * setting is kept so exitPause can restore it.
         */
        public final void enterPause()
        {
                pushLevel(5);
                Sound.pause();
                int slot=Layers.addItem((byte)7);
                MainCanvas.getSlotWidget(slot,2).setVisible(false);
                MainCanvas.getTextItem(slot,0).setText(27);
                MainCanvas.setCommands(24,-1);
                GameState.overlayWasActive=MainCanvas.overlayActive;
                MainCanvas.overlayActive=true;
        }

        public final void updatePause()
        {
                if (EventQueue.isActive(17))
                {
                        goToState(GameState.savedStateB);
                }
        }

        public final void exitPause()
        {
                Layers.removeLast(1);
                popLevel();
                Sound.play(0,(byte)1,-1);
                if (!GameState.overlayWasActive)
                {
                        MainCanvas.overlayActive=false;
                }
        }

        public final void enterGameMenu()
        {
                pushLevel(5);
                int slot=Layers.addItem((byte)7);
                UiElement element=MainCanvas.getSlotWidget(slot,2);
                widget dialog=MainCanvas.getTextItem(slot,0);
                dialog.setText(-1);
                int[] dialogData={24,25,26};
                // Builds the game menu list from the three ids. Item 1 is relabelled for the
                // current sound mode.
                ListWidget list=new ListWidget(element.id,dialogData,(byte)4);
                Sound.pause();
                int msgResId=Sound.mode==0 ? 30 : 29;
                byte[] cryptData=Resources.loadBytes(25);
                byte[] strData=Game.loadStringResource(msgResId);
                list.updateItem(TextUtil.decode(cryptData,Resources.cryptKey,strData));
                MainCanvas.bindWidget(element,list,true);
                // The list always has three entries, so the menu opens on sub-screen 0.
                if (dialogData.length>1)
                {
                        handleState((byte)0);
                }
                else
                {
                        handleState((byte)2);
                }
                MainCanvas.setCommands(44,-1);
        }

        public final void updateGameMenu()
        {
                switch (GameState.subState)
                {
                        case 0:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        ListWidget list=(ListWidget)MainCanvas.getWidget(Layers.indexOfType((byte)7));
                                        int selIdx=list.selectedIndex;
                                        switch (selIdx)
                                        {
                                                case 0:
                                                {
                                                        goToState(GameState.savedStateA);
                                                        return;
                                                }
                                                case 1:
                                                {
                                                        // The label is loaded before the mode flips, so it
                                                        // names the setting after the toggle.
                                                        int resId=Sound.mode==0 ? 29 : 30;
                                                        byte[] msgData=Resources.loadBytes(25);
                                                        byte[] strData=Game.loadStringResource(resId);
                                                        list.updateItem(TextUtil.decode(msgData,Resources.cryptKey,strData));
                                                        if (Sound.mode==0)
                                                        {
                                                                Sound.mode=1;
                                                                return;
                                                        }
                                                        Sound.mode=0;
                                                        Sound.stop();
                                                        return;
                                                }
                                                case 2:
                                                {
                                                        handleState((byte)2);
                                                        break;
                                                }
                                        }
                                        return;
                                }
                                break;
                        }
                        case 1:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        handleState((byte)0);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        handleState((byte)0);
                                        return;
                                }
                                break;
                        }
                        case 2:
                        {
                                if (EventQueue.isActive(17))
                                {
                                        // Quitting sets inLayer so exitGameMenu and exitMessage
                                        // unwind every overlay level, and the menu returns to
                                        // state 11.
                                        GameState.inLayer=true;
                                        MainCanvas.clearOverlays();
                                        GameState.savedStateA=11;
                                        if (GameState.inSelection)
                                        {
                                                GameState.inSelection=false;
                                        }
                                        if (GameState.menuLocked)
                                        {
                                                GameState.menuLocked=false;
                                        }
                                        Media.release();
                                        changeState((short)12,(short)3);
                                        return;
                                }
                                if (EventQueue.isActive(18))
                                {
                                        // Back from the quit confirmation returns to the list when
                                        // there is more than one item.
                                        int count=((ListWidget)MainCanvas.getWidget(Layers.indexOfType((byte)7))).items.length;
                                        if (count>1)
                                        {
                                                handleState((byte)0);
                                                return;
                                        }
                                        goToState(GameState.savedStateA);
                                }
                                break;
                        }
                }
        }

        public final void exitGameMenu()
        {
                Layers.removeLast(1);
                popLevel();
                // With inLayer set, every level is popped and the frame stack is emptied.
                while ((GameState.inLayer) && (stackSize>0))
                {
                        popLevel();
                        frameStackTop=-1;
                }
                if (GameState.inLayer)
                {
                        Layers.clearFocus();
                }
                GameState.inLayer=false;
                // Music resumes only when sound is enabled.
                if (Sound.mode==0)
                {
                        Sound.stop();
                        return;
                }
                if ((Sound.track!=null) && (Sound.state==0))
                {
                        Sound.play(0,(byte)1,-1);
                        return;
                }
                Sound.play(0,(byte)1,-1);
        }

        public final void enterMessage()
        {
                // pushScreen wrote the new frame at frameStackTop+1. Moving the top up first makes
                // popFrame read that frame and load it into GameState.
                frameStackTop++;
                GameState.lastAction=-1;
                popFrame();
                // subMode chooses the pushLevel flags: 2 gives flags 1 (fill panel plus suspended
                // layers), 1 gives flags 0, and anything else gives flags 2 (layers left running,
                // timers reset).
                if (GameState.subMode==2)
                {
                        pushLevel(1);
                }
                else
                {
                        if (GameState.subMode==1)
                        {
                                pushLevel(0);
                        }
                        else
                        {
                                pushLevel(2);
                        }
                }
                // Dialog kind 1 uses layer item 8, and every other kind uses item 7. exitMessage
                // removes whichever item was added here.
                GameState.pendingItemId=7;
                if (GameState.dialogKind==1)
                {
                        GameState.pendingItemId=8;
                }
                if (GameState.pendingItemId>=0)
                {
                        Layers.addItem(GameState.pendingItemId);
                        Layers.setChecked(GameState.pendingItemId,false);
                }
                // paramX and paramY hold the soft-key commands set by setPendingInput after
                // pushScreen. pushScreen itself resets them to -1, so a message with no
                // setPendingInput call shows no commands.
                MainCanvas.setCommands(GameState.paramX,GameState.paramY);
                if (GameState.hasTimer)
                {
                        // The idle timer posts event 20 after 3000 ms. updateMessage then plays
                        // the dialog layer in reverse without a key press.
                        GameState.idleTimerId=Timers.scheduleTimer(3000,20,false);
                        Timers.setActive(GameState.idleTimerId);
                }
        }

        public final void updateMessage()
        {
                if (EventQueue.isActive(20))
                {
                        if (GameState.idleTimerId!=-1)
                        {
                                Timers.cancelTimer(GameState.idleTimerId);
                                GameState.idleTimerId=-1;
                        }
                        Layers.setReversed(Layers.indexOfType(GameState.pendingItemId));
                        Layers.setSuspended(Layers.indexOfType(GameState.pendingItemId),false);
                }
                else
                {
                        if ((EventQueue.isActive(17)) || (EventQueue.isActive(18)))
                        {
                                if (EventQueue.isActive(17))
                                {
                                        GameState.lastAction=17;
                                }
                                else
                                {
                                        GameState.lastAction=18;
                                }
                                Layers.setReversed(Layers.indexOfType(GameState.pendingItemId));
                                Layers.setSuspended(Layers.indexOfType(GameState.pendingItemId),false);
                                // lastAction is recorded before leaving so the calling state can
                                // read it when event 29 (end frame) arrives.
                                goToState(GameState.backState);
                        }
                        else
                        {
                                if (EventQueue.isActive(16))
                                {
                                        // Event 16 leaves the message only once the dialog layer
                                        // is no longer running forward, which is after the
                                        // reversed close animation has played.
                                        if (!Layers.isForward(GameState.pendingItemId))
                                        {
                                                goToState(GameState.backState);
                                        }
                                }
                        }
                }
        }

        public final void exitMessage()
        {
                if (GameState.pendingItemId>=0)
                {
                        Layers.removeItem(GameState.pendingItemId);
                        GameState.pendingItemId=-1;
                }
                popLevel();
                // When the whole overlay stack is being torn down, the frame stack is emptied
                // rather than unwound one level.
                if (GameState.inLayer)
                {
                        frameStackTop=-1;
                }
                else
                {
                        // Otherwise the enclosing frame, if there is one, is restored into
                        // GameState so a nested message returns to its parent's settings.
                        frameStackTop--;
                        if (frameStackTop>=0)
                        {
                                popFrame();
                        }
                        // Moves later frames down one slot so the array stays packed below the new
                        // top. The loop stops at the first empty slot and never reads past index
                        // 2.
                        for (int i4=frameStackTop+1;(i4<2) && (frameStack[i4+1]!=null);i4++)
                        {
                                for (int i5=0;i5<3;i5++)
                                {
                                        frameStack[i4][i5]=frameStack[i4+1][i5];
                                }
                        }
                }
                // With inLayer set, every level pushed by pushLevel is popped, not just the
                // message's own level.
                while ((GameState.inLayer) && (stackSize>0))
                {
                        popLevel();
                }
                GameState.inLayer=false;
                // This posts event 29 on the next frame so the state that raised the message sees
                // the result in lastAction.
                GameState.endFrameRequested=true;
        }

        public final void enterLinkScreen()
        {
                Layers.addItem((byte)0);
                MainCanvas.setSoftKeys(-1,17,-1,18);
                MainCanvas.overlayActive=false;
        }

        public final void updateLinkScreen()
        {
                // Event 31 leaves for the main menu. Event 30 opens whichever link is pending,
                // with the offer link taking precedence.
                if (EventQueue.isActive(31))
                {
                        MainCanvas.clearOverlays();
                        Sound.play(0,(byte)1,-1);
                        changeState((short)11,(short)3);
                }
                else
                {
                        if (EventQueue.isActive(30))
                        {
                                try
                                {
                                        String hostUrl=null;
                                        if (OfferLink.isPending())
                                        {
                                                hostUrl=OfferLink.platformUrl;
                                        }
                                        else
                                        {
                                                if (StoreLink.isPending())
                                                {
                                                        hostUrl=StoreLink.platformUrl;
                                                }
                                        }
                                        // A null or empty link is skipped. Any failure of
                                        // platformRequest is ignored, so the screen stays as it
                                        // is.
                                        if ((hostUrl!=null) && (!hostUrl.equals("")))
                                        {
                                                try
                                                {
                                                        ((MIDlet)CMIDlet.midlet).platformRequest(hostUrl);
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
         * Saves the layer masks, focus, timers and event-queue state onto a stack at most three
         * deep, then isolates a new overlay level. Calls must pair with popLevel.
         */
        private static void pushLevel(int flags)
        {
                // The save arrays are created on first use. Their size of 3 caps nesting at three
                // levels; stackSize indexes the next free slot.
                if (savedTimers==null)
                {
                        savedTimers=new int[3];
                        savedUsesTable=new boolean[3];
                        savedCounts=new int[3];
                        savedOffsets=new int[3];
                        savedDisplayIds=new int[3];
                        savedTickIds=new int[3];
                        savedBuffers=new int[3];
                        stackSize=0;
                }
                MainCanvas.beginScreen();
                // Flag bit 4 is passed to EventQueue.pushState as true.
                if ((flags & 4)!=0)
                {
                        EventQueue.pushState(true);
                }
                else
                {
                        EventQueue.pushState(false);
                }
                EventQueue.clearHandlers();
                EventQueue.clearAll();
                savedTickIds[stackSize]=Layers.pausedMask;
                // Flag bit 2 clear means the layers below are frozen: all are suspended and none
                // are owned or checked. The old masks are kept so popLevel can restore them.
                // savedUsesTable records which case applied.
                if ((flags & 2)==0)
                {
                        savedUsesTable[stackSize]=true;
                        savedTimers[stackSize]=Layers.suspendedMask;
                        // Sets one bit per layer. For example, 5 layers give (1<<5)-1 = 31, with
                        // bits 0–4 set.
                        Layers.suspendedMask=(1 << Layers.count)-1;
                        savedOffsets[stackSize]=Layers.ownedMask;
                        Layers.ownedMask=0;
                        savedCounts[stackSize]=Layers.checkedMask;
                        Layers.checkedMask=0;
                        Layers.updateScrollBar();
                }
                else
                {
                        savedUsesTable[stackSize]=false;
                }
                savedBuffers[stackSize]=Layers.focusIndex;
                Layers.clearFocus();
                // Flag bit 1 adds a full-screen 128×160 fill panel, but only one at a time.
                // loadingLayerIndex records the depth that owns it.
                if (((flags & 1)!=0) && (loadingLayerIndex<0))
                {
                        Panel fillPanel=new Panel(0,0,128,160,0);
                        fillPanel.setFillMode((byte)4);
                        UiElement[] widgets=new UiElement[]{fillPanel};
                        if (widgets.length>0)
                        {
                                int layerIndex=Layers.addItem((byte)81);
                                for (int index=0;index<widgets.length;index++)
                                {
                                        widgets[index].slotIndex=(byte)index;
                                        MainCanvas.addWidget(layerIndex,widgets[index]);
                                }
                                // popLevel removes the panel when it unwinds back to this depth.
                                loadingLayerIndex=stackSize;
                        }
                }
                savedDisplayIds[stackSize]=Timers.saveState();
                // Frozen levels set the timer speed to -1000, while non-freezing levels reset the
                // timers. In both cases the previous timer state was saved just above.
                if ((flags & 2)==0)
                {
                        Timers.setSpeed(-1000);
                }
                else
                {
                        Timers.reset();
                }
                stackSize++;
        }

        /**
         * Reverses pushLevel in the opposite order. With an empty stack it does nothing, so extra
         * calls are harmless.
         */
        private static void popLevel()
        {
                if (stackSize<=0)
                {
                        return;
                }
                stackSize--;
                // The fill panel is removed only when leaving the level that added it.
                if (stackSize==loadingLayerIndex)
                {
                        Layers.removeItem((byte)81);
                        loadingLayerIndex=-1;
                        System.gc();
                }
                EventQueue.clearHandlers();
                EventQueue.clearAll();
                EventQueue.popState();
                Timers.restoreState(savedDisplayIds[stackSize]);
                Layers.pausedMask=(short)savedTickIds[stackSize];
                Layers.focusIndex=savedBuffers[stackSize];
                // Layer masks are restored only if pushLevel replaced them, that is, if flag bit 2
                // was clear.
                if (savedUsesTable[stackSize])
                {
                        Layers.suspendedMask=savedTimers[stackSize];
                        Layers.ownedMask=savedOffsets[stackSize];
                        Layers.checkedMask=savedCounts[stackSize];
                }
                MainCanvas.endScreen();
        }

        // Each frame holds: [0] screen id, [1] lastState<<16 | backState, [2] kind<<8 | timer flag<<7 | sub mode
        private void pushScreen(byte stateCode,int itemCode)
        {
                short current=state;
                if (frameStackTop>=0)
                {
                        frameStack[frameStackTop]=new int[3];
                        frameStack[frameStackTop][0]=GameState.currentScreen;
                        // Packs two shorts into one int: lastState in the high 16 bits, backState
                        // in the low 16. For example, lastState 22 and backState 12 give
                        // (22<<16)|12 = 1441804. popFrame splits the value again with >>16 and a
                        // (short) cast.
                        frameStack[frameStackTop][1]=0 | (GameState.lastState & 0xffff) << 16 | GameState.backState & 0xffff;
                        // dialogKind sits in bits 8–15, the timer flag in bit 7 and subMode in
                        // bits 0–5. For example, kind 1, with a timer, and subMode 2 give
                        // 256|128|2 = 386. subMode must stay within 0..63, or the mask drops the
                        // higher bits.
                        frameStack[frameStackTop][2]=0 | 0xff00 & GameState.dialogKind << 8 | (GameState.hasTimer ? 1 : 0) << 7 | 0x3f & GameState.subMode;
                }
                // The new frame always goes one slot above the current top, so frameStackTop may
                // be at most 1 here. frameStack has only three slots, so a fourth nested message
                // would index past the end.
                frameStack[frameStackTop+1]=new int[3];
                frameStack[frameStackTop+1][0]=itemCode;
                // Both halves hold the state that was active when the message was raised. The
                // message therefore returns to that state, and lastState records it for
                // getTransitionDirection.
                frameStack[frameStackTop+1][1]=0 | (state & 0xffff) << 16 | current & 0xffff;
                // A new frame carries only the kind in bits 8–15, with no timer and subMode 0, so
                // enterMessage pushes a level with flags 2.
                frameStack[frameStackTop+1][2]=0 | 0xff00 & stateCode << 8;
                GameState.paramX=-1;
                GameState.paramY=-1;
                changeState((short)4,(short)1);
                if (state!=4)
                {
                        redrawRequested=false;
                }
        }

        private static void setPendingInput(int inputType,int inputParam)
        {
                GameState.paramX=inputType;
                GameState.paramY=inputParam;
        }

        private void popFrame()
        {
                GameState.currentScreen=frameStack[frameStackTop][0];
                int s1=frameStack[frameStackTop][1];
                // An arithmetic shift recovers lastState. The (short) cast on the next line keeps
                // only the low 16 bits, which is backState.
                GameState.lastState=(short)(s1 >> 16);
                GameState.backState=(short)s1;
                int s2=frameStack[frameStackTop][2];
                GameState.dialogKind=(byte)(s2 >> 8);
                // Bit 7 is the timer flag and bits 0–5 are subMode, as pushScreen packs them.
                GameState.hasTimer=((s2 >> 7) & 1)==1;
                GameState.subMode=s2 & 0x3f;
        }

        /**
         * Gives the navigation target for the state in effect, or about to be. It returns -1 for
         * states 2, 5 and 6, which match no case in run and so do nothing. It returns 1 (open
         * pause, state 6) for the listed states and 0 (open game menu, state 5) for the rest.
         */
        private int getTransitionDirection()
        {
                short target=state;
                // During a pending switch (event 6) the requested state counts, unless it is the
                // message state 4.
                if ((EventQueue.isActive(6)) && (requestedState!=4))
                {
                        target=requestedState;
                }
                // State 3 is the transition state, so the state it is heading to counts instead.
                if (target==3)
                {
                        target=pendingState;
                }
                // A message counts as the state that raised it.
                if (target==4)
                {
                        target=GameState.lastState;
                }
                short resolved=target;
                if (resolved==5)
                {
                        return(-1);
                }
                if (resolved==6)
                {
                        return(-1);
                }
                if (resolved==2)
                {
                        return(-1);
                }
                switch (resolved)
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

        public static void releaseMedia()
        {
                Media.release();
        }
}
