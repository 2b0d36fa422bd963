import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameScreen
{
	public static final int renderFrame(Graphics graphics) 
	{
		int result = 0;
		drawScreen(graphics);
		if(state == GameScreenState.SCREEN_WAIT)
		{
			result = 1;
		}
		else if(state == GameScreenState.SCREEN_SPLASH && subState == SCREEN_SPLASH_DONE)
		{
			result = -1;
		}
		return result;
	}

    public static final void init()
    {
        backgroundImages[0] = null;
        backgroundImages[1] = null;
    	            
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        lineHeight = boldFont.getHeight() + 3;
        raceNumber = -1;
        betOpponent = -1;

        topBarY = boldFont.getHeight() + 1;
        bottomBarY = 204 - topBarY;
        panelHeight = bottomBarY - topBarY;
        centreY = topBarY + (panelHeight >> 1);
        loadSave();
        setState(GameScreenState.SCREEN_SPLASH, SCREEN_SPLASH_SPLASH);
    }
	
	private static final void loadSave()
	{
		byte[] recordData = null;
		try
		{
			RecordStore rms = RecordStore.openRecordStore("ducatiextreme", false);
			System.out.println("Got rms " + rms.getName());
			if(rms != null)
			{
				int records = rms.getNumRecords();
				System.out.println("Got records " + records);
				if(records > 0)
				{
					recordData = rms.getRecord(SaveGameRecordNumber);
					System.out.println("Got data");
				}
				rms.closeRecordStore();
				System.out.println("Closed rms");
				if(recordData.length > 1)
				{
					String[] parameters = wrapText(new String(recordData), 0x7FFFFFFE);
					
					cash = Integer.parseInt(parameters[0]);
					int bools = Integer.parseInt(parameters[1]);
					hintsOn = (bools & 1) == 1;
					soundOn = (bools & 2) == 2;
					difficulty = (bools >> 2) % 4;
					selectedRider = bools >> 4;
					bikeIndex = Integer.parseInt(parameters[2]);
					tier = Integer.parseInt(parameters[3]);
					int p = 4;
					for(int t = 0; t < 4; ++t)
					{
						upgradeLevels[t] = Integer.parseInt(parameters[p++]);
						MainCanvas.partDamage[t] = Integer.parseInt(parameters[p++]);
					}
		            for(int t = 0; t < 9; ++t)
	                {
		            	bestRuns[t] = Integer.parseInt(parameters[p++]);
		            	bestTimes[t] = Integer.parseInt(parameters[p++]);
	                }
		            for(int t = 0; t < 7; ++t)
	                {
		            	MainCanvas.championshipPoints[t] = Integer.parseInt(parameters[p++]);
		            	MainCanvas.riderSpeeds[t] = Integer.parseInt(parameters[p++]);
	                }
					raceNumber = Integer.parseInt(parameters[p]);
					if(raceNumber >= 9)
					{
						raceNumber = -1;
					}
	                MainCanvas.selectRider(selectedRider);
				}
			}
			else
			{
				selectedRider = -1;
				cash = 100;
				raceNumber = -1;
				bikeIndex = 0;
    			for(int t = 0; t < 4; ++t)
    			{
    				upgradeLevels[t] = 0;
    				MainCanvas.partDamage[t] = 0;
    			}
	            for(int t = 0; t < 9; ++t)
                {
	            	bestRuns[t] = 0;
	            	bestTimes[t] = 0;
                }
    			System.out.println("Set default");
			}
		}
		catch(Exception e)
		{
			selectedRider = -1;
			cash = 100;
			raceNumber = -1;
			bikeIndex = 0;
			for(int t = 0; t < 4; ++t)
			{
				upgradeLevels[t] = 0;
				MainCanvas.partDamage[t] = 0;
			}
            for(int t = 0; t < 9; ++t)
            {
            	bestRuns[t] = 0;
            	bestTimes[t] = 0;
            }
            System.out.println("Read: " + e.toString());
			System.out.println("Exception so made default");
		}
		System.out.println("Done rms");
		bikeValue = bikePrices[bikeIndex];
		MainCanvas.topSpeed = bikeStats[bikeIndex][upgradeLevels[3]][0];
		bikeValue += bikeStats[bikeIndex][upgradeLevels[3]][1];
		MainCanvas.handling = bikeStats[bikeIndex][upgradeLevels[3]][2];
		MainCanvas.acceleration = bikeStats[bikeIndex][upgradeLevels[3]][3];
		for(int i = 0; i < 3; ++i)
		{
			MainCanvas.topSpeed += partStats[i][upgradeLevels[i]][1];
			bikeValue += partStats[i][upgradeLevels[i]][0];
		}
		MainCanvas.handling += partStats[1][upgradeLevels[1]][3];
		MainCanvas.acceleration += partStats[2][upgradeLevels[2]][3];
		MainCanvas.baseTopSpeed = MainCanvas.topSpeed;
        MainCanvas.updateBikeStats();
	}

	public static final void saveGame()
	{
        MainCanvas.prepareSave(0);
		RecordStore rms = null;
		try
		{
			String save;
			save = "" + cash + "~" + ((selectedRider << 4) + (difficulty << 2) + (soundOn ? 2 : 0) + (hintsOn ? 1 : 0)) + "~" + bikeIndex + "~" + tier;
			for(int t = 0; t < 4; ++t)
			{
				save = save + "~" + upgradeLevels[t] + "~" + MainCanvas.partDamage[t]; 
			}
			for(int t = 0; t < 9; ++t)
			{
				save = save + "~" + bestRuns[t] + "~" + bestTimes[t];
			}
	        for(int t = 0; t < 7; ++t)
	        {
	        	save = save + "~" + MainCanvas.championshipPoints[t] + "~" + MainCanvas.riderSpeeds[t];
	        }
	        save += "~" + raceNumber;
	        byte[] saveBytes = save.getBytes();
			rms = RecordStore.openRecordStore("ducatiextreme", true);
			if(rms.getNumRecords() == 0)
			{
				rms.addRecord(saveBytes, 0, saveBytes.length);
			}
			else
			{
				rms.setRecord(SaveGameRecordNumber, saveBytes, 0, saveBytes.length);
			}
			System.out.println("Record store written");
		}
		catch(Exception e)
		{
			System.out.println("Write failed: " + e.toString());
		}
		finally
		{
			try
			{
				if(rms != null)
				{
					rms.closeRecordStore();
				}
			}
			catch(Exception e)
			{
			}
		}
	}

    // Splits text into lines on '~' and wraps each line to the given pixel width.
    private static final String[] wrapText(String text, final int width)
    {
    	Graphics g = MainCanvas.screenGraphics;
    	Font curFont;
    	if(g != null)
    	{
    		curFont = g.getFont();    		
    	}
    	else
    	{
    		curFont = font;
    	}
        int lineEnd;
        if((lineEnd = text.indexOf("~", 0)) >= 0)
        {
            if(lineEnd == 0)
            {
                return wrapText(text.substring(1), width);
            }
            else if(lineEnd != text.length() - 1)
            {
                final String[] list0 = wrapText(text.substring(0, lineEnd), width);
                final String[] list1 = wrapText(text.substring(lineEnd + 1), width);
                final String[] list2 = new String[list0.length + list1.length];
                final int offset = list0.length;
                System.arraycopy(list0, 0, list2, 0, offset);
                System.arraycopy(list1, 0, list2, offset, list1.length);
                return list2;
            }
            text = text.substring(0, text.length() - 1);
        }
        if(curFont.stringWidth(text) < width)
        {
            final String[] result = new String[1];
            result[0] = text;
            return result;
        }
        
        // Add terminal space
        String searchText = text + " ";

        // Split across words
        final Vector vec = new Vector();
        
        int wordStart = 0;
        int wordEnd;
        while((wordEnd = searchText.indexOf(" ", wordStart + 1)) > 0)
        {
            if(curFont.substringWidth(searchText, 0, wordEnd) < width)
            {
            	wordStart = wordEnd;
            	continue;
            }
            else if(wordStart == 0)
            {
                int charWidth = 0;
                while(charWidth < width)
                {
                    charWidth += curFont.charWidth(searchText.charAt(wordStart++));
                }
                vec.addElement(searchText.substring(0, wordStart));
                wordStart--; // Force to next word                
            }
            else
            {
                vec.addElement(searchText.substring(0, wordStart));
            }            
            searchText = searchText.substring(wordStart + 1);
            wordStart = 0;
        }

        // Add rest of string
        if(searchText.length() > 0 && !searchText.equals(" "))
        {
            vec.addElement(searchText);
        }

        // Move string into array.
        final String[] strList = new String[vec.size()];
        for(int t = strList.length - 1; t >= 0; t--)
        {
            strList[t] = (String)vec.elementAt(t);
        }

        return strList;     
    }	
    
    static final class GameScreenState 
    {
		public static final char SCREEN_SPLASH = 5;
		public static final char SCREEN_MENU = 10;
		public static final char SCREEN_PAUSED = 20;
		public static final char SCREEN_INFO = 30;
		public static final char SCREEN_PLAYER_SELECT = 40;
		public static final char SCREEN_MODE_SELECT = 50;
		public static final char SCREEN_SHOP_INDEX = 60;
		public static final char SCREEN_DIFFICULTY = 80;
		public static final char SCREEN_TRACK = 90;
		public static final char SCREEN_RESULTS = 100;
		public static final char SCREEN_SHOP_BIKES = 110;
		public static final char SCREEN_SHOP_BUY = 120;
		public static final char SCREEN_SHOP_PARTS = 130;
		public static final char SCREEN_SHOP_PART_SELECT = 140;
		public static final char SCREEN_SHOP_REPAIR = 150;
		public static final char SCREEN_BET = 160;
		public static final char SCREEN_WAIT = 170;
		public static final char SCREEN_ABOUT = 190;
		public static final char SCREEN_CHAMPIONSHIP = 200;
		public static final char SCREEN_FINAL_RESULTS = 210;
		public static final char SCREEN_CONFIRM = 230;
    }

    // Steps of the start-up and exit sequence.
    private static final int SCREEN_SPLASH_SPLASH = 0;
    private static final int SCREEN_SPLASH_LICENSOR = 1;
    private static final int SCREEN_SPLASH_INTRO = 2;
    private static final int SCREEN_SPLASH_MAIN = 3;
    private static final int SCREEN_SPLASH_ESRB = 4;
    private static final int SCREEN_SPLASH_LOADING = 5;
    private static final int SCREEN_SPLASH_MAIN2 = 6;
    private static final int SCREEN_SPLASH_DONE = 7;

    // Soft key codes.
    private static final int KEY_SOFT_LEFT = 21;
    private static final int KEY_SOFT_LEFT_ALT = -21;
    private static final int KEY_SOFT_RIGHT = 22;
    private static final int KEY_SOFT_RIGHT_ALT = -22;

    private static final String COPYRIGHT_TEXT = "Redline Extreme \u00a9 2004 Brightway Interactive Co., a Harbor Group company. Brightway and Harbor are trademarks of Harbor Group Corp.. Official Product under license of Redline\u00ae Cycle Works AG.. Copyright\u00a9 2004 Redline\u00ae. All rights reserved.";

    private static final void setState(final char drawState, final int newSubState)
    {
        menuItems = null;
        title = null;
        selection = (short)newSubState;
        menuCount = 0;
        textScroll = 0;
        state = drawState;
        System.gc();
        if(optionsOpen)
        {
        	if(state == GameScreenState.SCREEN_PAUSED)
        	{
	            menuItems = new String[3];
	            menuItems[0] = "Resume Race";
	            menuItems[1] = "Sound on/OFF";
	            menuItems[2] = "Forfeit Race";
	            if(soundOn)
	            {
	                menuItems[1] = "Sound ON/off";
	            }
	
	            layoutMenu(menuItems.length);
	            title = "Pause Menu";
        	}
        	else
        	{
	            menuItems = new String[2];
	            menuItems[0] = "Sound on/OFF";
	            menuItems[1] = "Reset Game";
	            if(soundOn)
	            {
	                menuItems[0] = "Sound ON/off";
	            }
	
	            layoutMenu(menuItems.length);
	            title = "Options";
        	}
        }
        else
        {
            switch(state)
            {
            case GameScreenState.SCREEN_SPLASH:
            {
                Graphics g0 = MainCanvas.screenGraphics;
                subState = newSubState;
                selection = 0;
                boolean showCredits = false;
                switch(newSubState)
                {
                case SCREEN_SPLASH_SPLASH:
                {
                	try
                	{
                		initSounds();
                	}
                	catch (Exception e)
                	{
                		e.printStackTrace();
                	}

                	splashImage = loadImage("splash");
                    stateStartTime = System.currentTimeMillis();
                    logoImage = loadImage("vir2l");
                    break;
                }

                case SCREEN_SPLASH_LICENSOR:
                {
                    g0.setColor(0x0);
                    g0.fillRect(0, 0, 176, 204);
                    g0.drawImage(logoImage, 88, 102, Graphics.TOP | Graphics.HCENTER);
                    g0.setFont(font);
                    g0.setColor(0xc0c0c0);
                    final String[] txt = wrapText("Published & developed by", 174);
                    int y = 78;
                    for (int t = txt.length - 1; t >= 0; t--)
                    {
                        g0.drawString(txt[t], 88, y, Graphics.TOP | Graphics.HCENTER);
                        y -= font.getHeight();
                    }
                    stateStartTime = System.currentTimeMillis();
                    logoImage = null;
                    System.gc();

                    slideX = 176;
                    for(int t = 0; t < 2; ++t)
                    {
                        try
                        {
                             backgroundImages[t] = Image.createImage("/mf" + t);
                        }
                        catch (Exception ioException)
                        {
                        }
                    }
                    break;
                }

                case SCREEN_SPLASH_INTRO:
                {
                    stateStartTime = System.currentTimeMillis();
                    break;
                }

                case SCREEN_SPLASH_MAIN:
                {
                	backgroundImages[0] = null;
                	backgroundImages[1] = null;
                	System.gc();
                	showCredits = true;
                	break;
                }

                case SCREEN_SPLASH_ESRB:
                {
                	logoImage = loadImage("esrb");
                    g0.setColor(0);
                    g0.fillRect(0, 0, 176, 204);
                    g0.drawImage(logoImage, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
                    stateStartTime = System.currentTimeMillis();
                    logoImage = null;
                    break;
                }

                case SCREEN_SPLASH_LOADING:
                {
                    splashImage = loadImage("splash");
                    g0.drawImage(splashImage, 0, 0, 0);
                    splashImage = null;
                    logoImage = null;
                    System.gc();
                	g0.setColor(0xffffff);
                	g0.drawString("Loading", 174, 2, Graphics.RIGHT | Graphics.TOP);                
                    break;
                }

                case SCREEN_SPLASH_MAIN2:
                {
                	showCredits = true;
                	break;
                }
                }

                if(showCredits)
                {
                    textLines = wrapText(COPYRIGHT_TEXT, 176);
                    introDone = false;
                    stateStartTime = System.currentTimeMillis();
                    System.out.println("nwnnnwnw");
                }
                break;
            }

            case GameScreenState.SCREEN_MENU:
                menuItems = new String[5];
                menuItems[0] = "Start";
                menuItems[1] = "Options";
                menuItems[2] = "Help";
                menuItems[3] = "About";
                menuItems[4] = "Exit";
                title = "Main Menu";
                layoutMenu(menuItems.length);
                break;

            case GameScreenState.SCREEN_INFO:
                if(category < 0)
                {
                    menuItems = helpTitles;
                    layoutMenu(menuItems.length);
                    title = "Help";
                    break;
                }
                menuItems = null;
                textLines = wrapText(helpTexts[category], 174);
                break;

            case GameScreenState.SCREEN_PLAYER_SELECT:
                menuItems = new String[]{"< Select >"};
                menuTop = bottomBarY - lineHeight;
                menuScroll = menuTop << 16;
                title = "Choose Character";
                textLines = wrapText(riderDescriptions[selectedRider], 174);                
                break;

            case GameScreenState.SCREEN_MODE_SELECT:
                if(raceNumber == -1)
                {
                    menuItems = new String[3];
                    menuItems[0] = "Practice";
                    menuItems[1] = "Championship";
                    menuItems[2] = "Shop";
                }
                else
                {
                    menuItems = new String[4];
                    menuItems[0] = "Practice";
                    menuItems[1] = "Resume Champ";
                    menuItems[2] = "Forfeit Champ";
                    menuItems[3] = "Shop";
                }
                title = "Race Menu";
                layoutMenu(menuItems.length);
                break;

            case GameScreenState.SCREEN_SHOP_INDEX:
                menuItems = new String[3];
                menuItems[0] = "Parts";
                menuItems[1] = "Repair";
                menuItems[2] = "Bike Shop";
                layoutMenu(menuItems.length);
                title = "Shop";
                break;

            case GameScreenState.SCREEN_DIFFICULTY:
                menuItems = new String[3];
                menuItems[0] = "Amateur";
                menuItems[1] = "Intermediate";
                menuItems[2] = "Professional";
                layoutMenu(menuItems.length);
                title = "Choose Difficulty";
                break;

            case GameScreenState.SCREEN_TRACK:
                if(inPractice)
                {
                    menuItems = new String[]{"< Select >"};
                    menuTop = bottomBarY - lineHeight;
                    title = "Choose Track";
                    break;
                }
                menuItems = null;
                title = "Next Race";
                break;

            case GameScreenState.SCREEN_RESULTS:
                menuItems = null;
                title = "Race complete";
                textLines = wrapText(finishMessage, 174);
                break;

            case GameScreenState.SCREEN_SHOP_BIKES:
                menuItems = new String[1];
                menuItems[0] = "< Select >";
                menuTop = bottomBarY - (lineHeight << 1);
                menuScroll = menuTop << 16;
                title = "Choose Bike";
                break;

            case GameScreenState.SCREEN_SHOP_PARTS:
                menuItems = partCategories;
                layoutMenu(menuItems.length);
                title = "Parts";
                break;

            case GameScreenState.SCREEN_SHOP_PART_SELECT:
                menuItems = new String[]{"< Select >"};
                menuTop = bottomBarY - (lineHeight << 1);
                menuScroll = menuTop << 16;
                title = partCategories[category];
                break;

            case GameScreenState.SCREEN_SHOP_REPAIR:
                menuItems = null;
                title = "Repair";
                break;

            case GameScreenState.SCREEN_BET:
                menuItems = null;
                textLines = wrapText(betMessages[Math.abs(random.nextInt()) % betMessages.length], 174);
                title = "Betting";
                betAmount = 0;
                break;

            case GameScreenState.SCREEN_ABOUT:
                title = "About";
                menuItems = null;
                textLines = wrapText(COPYRIGHT_TEXT + "~ ~Development Team:~Greenfield Software~ ~Lead Programmer~Sam Carter~ ~Lead Artist~Alex Morgan~ ~Greenfield QA~Jordan Lee~ ~Greenfield Production~Chris Taylor~ ~Many thanks to Lakeside Mobile and Brightway", 174);
                break;

            case GameScreenState.SCREEN_CHAMPIONSHIP:
                sortChampionship();
                menuItems = null;
                title = "Championship";
                textMaxScroll = 144 - panelHeight;
                champPosition = 0;
                while(championshipOrder[champPosition] != 0)
                {
                    champPosition++;
                }
                textScroll = (champPosition - 2) * 20;
                if(textScroll < 0)
                {
                    textScroll = 0;
                }
                else if(textScroll > textMaxScroll)
                {
                    textScroll = textMaxScroll;
                }
                break;

            case GameScreenState.SCREEN_FINAL_RESULTS:
                menuItems = null;
                title = "Championship";
                if(champPosition > 2)
                {
                    textLines = wrapText("You finished "
                            + positionNames[champPosition] + " in the Championship.", 174);
                }
                else
                {
                	String msg;
                	int baseWinnings;
                	if(champPosition == 0)
                	{
                		msg = "You won!";
                		baseWinnings = 400;
                	}
                	else if(champPosition == 1)
                	{
                		msg = "You came second";
                		baseWinnings = 200;
                	}
                	else
                	{
                		msg = "You managed third";
                		baseWinnings = 100;
                	}
                	int winnings = baseWinnings * (difficulty + 1);
                    textLines = wrapText(msg + "~Your winnings are $" + winnings, 174);
                    cash += winnings;
                }
                raceNumber = -1;
                MainCanvas.championshipPoints[0] = -1;
                saveGame();
                break;

            case GameScreenState.SCREEN_CONFIRM:
                menuItems = new String[]{"Yes", "No"};
                layoutMenu(menuItems.length);
                title = "Exit";
                break;

            default:
                menuItems = null;
                break;
            }
        }

        if(menuItems != null)
        {
            menuCount = (short)menuItems.length;
            menuScroll = menuTop + (lineHeight * selection);
            menuScroll = menuScroll << 16;
        }

    }

    private static final void drawMenu(Graphics g0)
    {

        if(menuItems != null)
        {
            g0.setFont(boldFont);
            final int selScroll = menuTop + (lineHeight * selection);
            final int selScrollFP = selScroll << 16;
            menuScroll = menuScroll + ((selScrollFP - menuScroll) >> 1);
            final int y0 = (menuScroll >> 16) - 2;
            final int y1 = y0 + boldFont.getHeight() + 2;

            g0.setColor(0x6088c0);
            g0.drawLine(0, y0, 176, y0);
            g0.setColor(0x3974);
            for (int t = y0 + 1; t <= y1; t++)
            {
                g0.drawLine(0, t, 176, t);
            }

            g0.setColor(0x1828);
            g0.drawLine(0, y1 + 1, 176, y1 + 1);

            for (int t = 0; t < menuCount; t++)
            {
                g0.setColor(0);
                g0.drawString(menuItems[t], 88 + 2, menuTop + (lineHeight * t) + 2, Graphics.HCENTER | Graphics.TOP);
                g0.setColor(0xffffff);
                g0.drawString(menuItems[t], 88, menuTop + (lineHeight * t), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private static final void drawScreen(Graphics g0)
    {
        g0.setFont(boldFont);
        if(state == GameScreenState.SCREEN_PAUSED && !optionsOpen)
        {
            return;
        }
        g0.setColor(0xffffff);
        g0.setFont(boldFont);
        switch(state)
        {
        case GameScreenState.SCREEN_SPLASH:
            switch(subState)
            {
            case SCREEN_SPLASH_SPLASH:
                if(splashImage != null)
                {
                    g0.drawImage(splashImage, 0, 0, 0);
                    splashImage = null;
                    System.gc();
                }

                if(System.currentTimeMillis() - stateStartTime > 3000L)
                {
                    setState(GameScreenState.SCREEN_SPLASH, ++subState);
                }
                break;

            case SCREEN_SPLASH_LICENSOR:
            case SCREEN_SPLASH_ESRB:
                if(System.currentTimeMillis() - stateStartTime > 3000L)
                {
                    setState(GameScreenState.SCREEN_SPLASH, ++subState);
                }
                break;

            case SCREEN_SPLASH_INTRO:
                drawSplashAnimation(g0, true);
                if(System.currentTimeMillis() - stateStartTime > 4000L)
                {
                    setState(GameScreenState.SCREEN_SPLASH, ++subState);
                }
                break;
            
            case SCREEN_SPLASH_MAIN:
            case SCREEN_SPLASH_MAIN2:
            	drawIntro();
            	break;
            
            case SCREEN_SPLASH_LOADING:
            	if(loadNextImage())
            	{
            		setState(GameScreenState.SCREEN_MENU, 0);
            	}
            	break;

            default:
            	break;
            }
            break;

        case GameScreenState.SCREEN_INFO:
            if(category >= 0)
            {
                drawBackground(true, g0);
                title = helpTitles[category];
                g0.setFont(font);
                drawTextBlock(topBarY + 2 - textScroll, true);
                break;
            }
            drawBackground(false, g0);
            break;

        case GameScreenState.SCREEN_PLAYER_SELECT:
        {
            drawBackground(true, g0);
            for (int t = 0; t < 7; t++)
            {
                MainCanvas.drawRiderFace(t, 1 + (24 * t), topBarY + 2);
            }
            final int txtY = topBarY + 8 + sprites[2].getHeight();
            g0.setFont(font);
            drawShadowText(riderNames[selectedRider], 88, txtY, Graphics.HCENTER | Graphics.TOP, g0, 0xff0000);
            g0.setColor(0xffffff);
            drawSelectionBox(g0, 1 + (24 * selectedRider), topBarY + 2, 22, sprites[2].getHeight());
            drawTextBlock(txtY + font.getHeight() + 2, true);
            break;
        }

        case GameScreenState.SCREEN_TRACK:
        {
            drawBackground(false, g0);
            final int riderY = centreY - lineHeight - (lineHeight >> 1);
            g0.setFont(boldFont);
            drawShadowText(tracks[trackIndex][0], 88, riderY, Graphics.HCENTER | Graphics.TOP, g0, 0xffffff);
            drawShadowText("Weather: " + weatherNames[MainCanvas.trackWeather[trackIndex]], 88, riderY + lineHeight, Graphics.HCENTER | Graphics.TOP, g0, 0xffffff);
            drawShadowText("Distance: " + tracks[trackIndex][1], 88, riderY + (lineHeight << 1), Graphics.HCENTER | Graphics.TOP, g0, 0xffffff);
            break;
        }

        case GameScreenState.SCREEN_RESULTS:
        {
            drawBackground(true, g0);
            g0.setFont(boldFont);
            g0.setColor(0xffffff);
            drawTextBlock(topBarY + 2 - textScroll, true);
            break;
        }

        case GameScreenState.SCREEN_SHOP_BIKES:
        {
            drawBackground(true, g0);
            drawTitle(g0);
            g0.setFont(boldFont);
            final int charHeight = g0.getFont().getHeight();
            g0.setColor(0x00ff00);
            g0.drawString(bikeNames[shopItem], 88, topBarY + 4, Graphics.TOP | Graphics.HCENTER);
    		drawCash();
            if(shopItem == bikeIndex)
            {
                g0.setColor(0xffff00);
                g0.drawString("Owned", 174, bottomBarY - 2, Graphics.BOTTOM | Graphics.RIGHT);

            }
            else
            {
                g0.setColor(0xffffff);
                g0.drawString("Cost $" + (bikePrices[shopItem] - bikeValue), 174, bottomBarY - 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }

            g0.setColor(0xffffff);
    		g0.drawString("Back", 174, 203, Graphics.BOTTOM | Graphics.RIGHT);
            if(shopItem == bikeIndex || bikePrices[shopItem] > cash + bikeValue)
            {
                g0.setColor(0xa0a0a0);
            }
            else
            {
                g0.setColor(0xffffff);
            }
    		g0.drawString("Buy", 2, 203, Graphics.BOTTOM | Graphics.LEFT);

            drawEngineSpecs(g0, charHeight);

    		break;
        }

        case GameScreenState.SCREEN_SHOP_BUY:
        {
            drawBackground(true, g0);
            drawEngineSpecs(g0, boldFont.getHeight());
            g0.setFont(boldFont);
            g0.setColor(0x00ff00);
            g0.drawString(bikeNames[shopItem], 88, topBarY + 4, Graphics.TOP | Graphics.HCENTER);
            break;
        }

        case GameScreenState.SCREEN_SHOP_PART_SELECT:
        {
            drawBackground(true, g0);
            g0.setFont(boldFont);
            final int charHeight = g0.getFont().getHeight() + 2;
            final int yPos = topBarY + 4;
            drawCash();
            g0.setColor(0xffffff);
            // Trade-in value of the part currently fitted, reduced by its damage.
            int tradeIn;
            if(category == 3)
            {
                tradeIn = bikeStats[bikeIndex][upgradeLevels[category]][1] * (100 - (MainCanvas.partDamage[3] >> 16)) / 100;
                drawIcon(g0, 3, 8, yPos + (charHeight << 1) + (charHeight >> 1) - 10, true);
                g0.setColor(0xff0000);
                g0.drawString(engineSpecs[bikeIndex][shopItem][0], 88, yPos, Graphics.HCENTER | Graphics.TOP);
                g0.setColor(0xffffff);
                g0.setFont(font);
                g0.drawString("Power: " + engineSpecs[bikeIndex][shopItem][1] + "HP", 36, yPos + charHeight, 0);
                g0.drawString("Torque: " + engineSpecs[bikeIndex][shopItem][2] + "Nm", 36, yPos + (charHeight << 1), 0);
                g0.drawString("Speed: " + bikeStats[bikeIndex][shopItem][0], 36, yPos + charHeight + (charHeight << 1), 0);

                g0.setFont(boldFont);

                if(shopItem == upgradeLevels[category])
                {
                    g0.setColor(0xffff00);
                    g0.drawString("Owned", 174, bottomBarY - 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
                else
                {
                    g0.setColor(0xffffff);
                    g0.drawString("Cost $" + (bikeStats[bikeIndex][shopItem][1] - tradeIn), 174, bottomBarY - 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            else
            {
                drawIcon(g0, category, 16, yPos + (charHeight * 3) - 10, true);

                tradeIn = partStats[category][upgradeLevels[category]][0] * (100 - (MainCanvas.partDamage[category] >> 16)) / 100;
                g0.setColor(0x00ff00);
                g0.drawString(partNames[category][shopItem], 88, yPos, Graphics.HCENTER | Graphics.TOP);
                g0.setFont(font);
                g0.setColor(0xffffff);

                if(category == 0)
                {
                    g0.drawString("Front: " + tireSizes[shopItem][0] + "lb", 40, yPos + charHeight, 0);
                    g0.drawString("Rear: " + tireSizes[shopItem][1] + "lb", 40, yPos + (charHeight << 1), 0);
                }
                else
                {
                    g0.drawString("Weight: " + (partStats[category][shopItem][2] - partStats[category][upgradeLevels[category]][2]), 40, yPos + (charHeight << 1), 0);
                }
                g0.drawString("Speed: " + (partStats[category][shopItem][1] - partStats[category][upgradeLevels[category]][1]), 40, yPos + (charHeight * 3), 0);

                g0.setFont(boldFont);

                if(shopItem == upgradeLevels[category])
                {
                    g0.setColor(0xffff00);
                    g0.drawString("Owned", 174, bottomBarY - 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
                else
                {
                    g0.setColor(0xffffff);
                    g0.drawString("Cost $" + (partStats[category][shopItem][0] - tradeIn), 174, bottomBarY - 2,
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
            }

            if(shopItem != upgradeLevels[category]
                    && (category >= 3 || partStats[category][shopItem][0] <= cash + tradeIn)
                    && (category != 3 || bikeStats[bikeIndex][shopItem][1] <= cash + tradeIn))
            {
                g0.setColor(0xffffff);
            }
            else
            {
                g0.setColor(0xa0a0a0);
            }
    		g0.drawString("Buy", 2, 203, Graphics.BOTTOM | Graphics.LEFT);
            break;
        }

        case GameScreenState.SCREEN_SHOP_REPAIR:
        {
            drawBackground(true, g0);
            final int charHeight = boldFont.getHeight();
            drawTitle(g0);
            g0.drawString("Back", 174, 203, Graphics.BOTTOM | Graphics.RIGHT);
    		drawCash();

            for (int t = 0; t < 4; t++)
            {
                drawIcon(g0, t, 5, topBarY + 1 + (21 * t), false);
            }

            int cost;
            if(4 == selection)
            {
                drawSelectionBox(g0, 5, topBarY + 1, 20, 83);
                cost = (MainCanvas.partDamage[0] >> 16) + (MainCanvas.partDamage[1] >> 16) + (MainCanvas.partDamage[2] >> 16) + (MainCanvas.partDamage[3] >> 16);
            }
            else
            {
                drawSelectionBox(g0, 5, topBarY + 1 + (21 * selection), 20, 20);
                cost = (MainCanvas.partDamage[selection]) >> 16;
                if(cost >= 5)
                {
                    cost = 5;
                }
            }

            if(cost > 0)
            {
                g0.setColor(0xffffff);
    			g0.drawString("Cost $" + cost, 174, bottomBarY - 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }

            if(cash < cost || cost == 0)
            {
                g0.setColor(0xa0a0a0);
            }
            else
            {
                g0.setColor(0xffffff);
            }
    		g0.drawString("O.K.", 2, 203, Graphics.BOTTOM | Graphics.LEFT);

            for (int t = 0; t < 4; t++)
            {
                final int pos = 21 * t + topBarY + 1;
                int damage = (MainCanvas.partDamage[t]) >> 16;
                if(damage == 0)
                {
                    g0.setColor(0xffffff);
                    g0.drawString("No damage", 92, pos + ((20 - charHeight) >> 1), 0);
                }
                else
                {
                    int red = 0xff;
                    int green = 0;
                    int xPos = 92;
                    while (damage > 0)
                    {
                        g0.setColor(green, red, 0);
                        g0.fillRect(xPos, pos, 1, 20);
                        xPos++;
                        green += 4;
                        red -= 4;
                        --damage;
                    }
                }

            }

            break;
        }

        case GameScreenState.SCREEN_BET:
        {
            drawBackground(true, g0);
            int rider;
            if(betOpponent < selectedRider)
            {
                rider = betOpponent;
            }
            else
            {
                rider = betOpponent + 1;
            }
            MainCanvas.drawRiderFace(rider, 4, 32);
            g0.setFont(boldFont);
            drawShadowText(riderNames[rider], 38, 52, Graphics.BOTTOM | Graphics.LEFT, g0, 0x00ff00);
            g0.setFont(boldFont);
            g0.setColor(0xffffff);
    		g0.drawString("O.K.", 2, 203, Graphics.BOTTOM | Graphics.LEFT);
    		g0.drawString("Clear", 174, 203, Graphics.BOTTOM | Graphics.RIGHT);
            int charHeight = (boldFont.getHeight() + 1);
    		drawCash();

            g0.setColor(0xffff00);
    		g0.drawString("Bet $" + betAmount, 174, bottomBarY - 2,
                    Graphics.BOTTOM | Graphics.RIGHT);
            g0.setColor(0xffffff);
    		g0.drawString("Enter amount to gamble", 88, bottomBarY - 2 - charHeight,
                    Graphics.BOTTOM | Graphics.HCENTER);
            drawTextBlock(66, true);
            break;
        }

        case GameScreenState.SCREEN_ABOUT:
            drawBackground(true, g0);
            g0.setFont(font);
            drawTextBlock(topBarY + 2 - textScroll, true);
            if(Ducati.version != null)
            {
                g0.setFont(boldFont);
                g0.setColor(0x00ffff);
                g0.drawString("Ver:" + Ducati.version, 2, 1, 0);
            }
    		break;

        case GameScreenState.SCREEN_CHAMPIONSHIP:
            drawBackground(true, g0);
            g0.setColor(0x00FFFF);
            g0.drawString("Race " + raceNumber, 2, 1, 0);
            g0.setFont(font);
            for (int t = 0; t < 7; t++)
            {
                final int rider = championshipOrder[t];
                final int posY = 18 + (t * 23);
                g0.setClip(28, topBarY, 22, panelHeight);
                g0.drawImage(sprites[2], 28 - (MainCanvas.riderFaces[rider] * 22), posY, 0);
                g0.setClip(0, topBarY, 176, panelHeight);
                if(rider == 0)
                {
                    drawSelectionBox(g0, 28, posY, 22, 23);
                }
                final int postY = posY + 23;
                g0.setColor(0xffffff);
                g0.drawString(positionNames[t] , 4, postY, Graphics.BOTTOM | Graphics.LEFT);
                if(pointsGained[rider] > 0)
                {
                    g0.drawString(MainCanvas.championshipPoints[rider] + " Points" + " (+" + pointsGained[rider] + ")" , 56, postY,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
                else
                {
                    g0.drawString(MainCanvas.championshipPoints[rider] + " Points", 56, postY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            updateScroll();
            g0.setClip(0, 0, 176, 204);
            break;

        case GameScreenState.SCREEN_FINAL_RESULTS:
        {
            drawBackground(true, g0);
            g0.setFont(boldFont);
            drawShadowText("Championship over", 88, topBarY + 2, Graphics.HCENTER | Graphics.TOP, g0, 0x00ff00);
            int yPos = topBarY + 2 + boldFont.getHeight();
            drawTextBlock(yPos, true);
            break;
        }

        case GameScreenState.SCREEN_CONFIRM:
            drawBackground(false, g0);
            drawTitle(g0);
            drawMenu(g0);
            drawShadowText("Are you sure?", 88, topBarY + 4 , Graphics.TOP | Graphics.HCENTER, g0, 0xffffff);
            break;

        default:
            drawBackground(false, g0);
            break;
        }

        if(state != GameScreenState.SCREEN_SPLASH)
        {
            drawTitle(g0);

            if(waitingForKey)
            {
                g0.setFont(boldFont);
                g0.setColor(0);
                g0.drawString("Press a key", 88 + 2, 40 + 2, Graphics.TOP | Graphics.HCENTER);
                g0.setColor(0xffffff);
                g0.drawString("Press a key", 88, 40, Graphics.TOP | Graphics.HCENTER);
                g0.setColor(0);
                g0.drawString("to resume.", 88 + 2, 60, Graphics.TOP | Graphics.HCENTER);
                g0.setColor(0xffffff);
                g0.drawString("to resume.", 88, 58, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                drawMenu(g0);
            }

            if(state != GameScreenState.SCREEN_PAUSED && (optionsOpen || state != GameScreenState.SCREEN_MENU)
                    && state != GameScreenState.SCREEN_RESULTS && state != GameScreenState.SCREEN_FINAL_RESULTS
                    && state != GameScreenState.SCREEN_BET && state != GameScreenState.SCREEN_CHAMPIONSHIP)
            {
                g0.drawString("Back", 174, 203, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if(state != GameScreenState.SCREEN_BET && state != GameScreenState.SCREEN_SHOP_PART_SELECT
                    && state != GameScreenState.SCREEN_SHOP_BIKES && state != GameScreenState.SCREEN_ABOUT
                    && state != GameScreenState.SCREEN_SHOP_REPAIR && (state != GameScreenState.SCREEN_INFO || category == -1))
            {
                g0.drawString("O.K.", 2, 203, Graphics.BOTTOM | Graphics.LEFT);
            }

        }
    }

    private static final void moveSelection(int keyCode)
    {
        // DPad Up
        if(keyCode == Canvas.UP)
        {
            if(selection > 0)
            {
                selection--;
            }
            else
            {
                selection = (short) (menuCount - 1);
            }
            playSound(1);
        }

        // DPad Down
        if(keyCode == Canvas.DOWN)
        {
            if(selection < menuCount - 1)
            {
                selection++;
            }
            else
            {
                selection = 0;
            }
            playSound(1);
        }
    }

    public static final void handleKey(int keyCode, MainCanvas canvas)
    {
    	System.out.println("keycode " + keyCode);
    	// Non-betting: fire selects the highlighted menu item.
        if(state != GameScreenState.SCREEN_BET && selection >= 0 && keyCode == Canvas.FIRE)
        {
            keyCode = Canvas.KEY_NUM1 + selection;
        }

        if(optionsOpen)
        {
        	if(state != GameScreenState.SCREEN_PAUSED)
        	{
	            if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
	            {
	                soundOn = !soundOn;
	                setState(state, 0);
	            }
	            else if(keyCode == Canvas.KEY_NUM2)
		        {
	            	try
	            	{
	            		RecordStore.deleteRecordStore("ducatiextreme");
	            		loadSave();
	            	}
	            	catch(Exception e)
	            	{
	            	}
		            optionsOpen = false;
		            setState(state, 1);
	            }
		        else if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
		        {
		            optionsOpen = false;
		            setState(state, 1);
		        }
		        else
		        {
		            moveSelection(keyCode);
		        }
        	}
        	else
        	{
	    		if(waitingForKey)
	    		{
					if(keyCode != 0)
					{
						try
						{
							Thread.sleep(2000);
						}
						catch(Exception e)
						{
						}
			        	waitingForKey = false;
					}
			    }
	    		else if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
	            {
	    			optionsOpen = false;
	    			canvas.resumeRace();
	    			restartMusic();
	            }
	            else if(keyCode == Canvas.KEY_NUM2)
	            {
	                soundOn = !soundOn;
	                if(soundOn)
	                {
		                menuItems[1] = "Sound ON/off";
	                }
	                else
	                {
	                	soundOn = false;
	                	stopAllSounds();
	                	menuItems[1] = "Sound on/OFF";
	                }
	            }
	            else if(keyCode == Canvas.KEY_NUM3)
	            {
	            	if(!inPractice && raceNumber >= 0)
	            	{
		            	optionsOpen = false;
		                assignChampionshipPlaces();
		                awardChampionshipPoints();
		                setState(GameScreenState.SCREEN_CHAMPIONSHIP, 0);
		                saveGame();
	            	}
	            	else
	            	{
	            		saveGame();
	            		optionsOpen = false;
		                setState(GameScreenState.SCREEN_MENU, 0);	            		
	            	}
	            }
	            else
	            {
	                moveSelection(keyCode);
	            }
        	}
            return;
        }

        switch(state)
        {

        case GameScreenState.SCREEN_SPLASH:
            if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
                if(subState != SCREEN_SPLASH_LOADING)
                {
                    setState(GameScreenState.SCREEN_SPLASH, ++subState);
                }
            }
            break;

        case GameScreenState.SCREEN_MENU:
            switch(keyCode)
            {
            case KEY_SOFT_LEFT_ALT:
            case KEY_SOFT_LEFT:
            case Canvas.KEY_NUM1:
                if(selectedRider == -1)
                {
                    selectedRider = 0;
                    MainCanvas.selectRider(0);
                    setState(GameScreenState.SCREEN_PLAYER_SELECT, 0);
                    return;
                }
                setState(GameScreenState.SCREEN_MODE_SELECT, 0);
                break;
            case Canvas.KEY_NUM2:
                optionsOpen = true;
            	setState(state, 0);
                break;
            case Canvas.KEY_NUM3:
                category = -1;
                setState(GameScreenState.SCREEN_INFO, 0);
                break;
            case Canvas.KEY_NUM4:
                setState(GameScreenState.SCREEN_ABOUT, 0);
                break;
            case Canvas.KEY_NUM5:
                setState(GameScreenState.SCREEN_CONFIRM, 1);
                break;
            default:
                moveSelection(keyCode);
                break;
            }
            break;

        case GameScreenState.SCREEN_INFO:
        {
            if(category < 0)
            {
                if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
                {
                    setState(GameScreenState.SCREEN_MENU, 2);
                }
                else if(keyCode > Canvas.KEY_NUM0 && keyCode < Canvas.KEY_NUM5)
                {
                    category = (short)(keyCode - Canvas.KEY_NUM1);
                    setState(state, 0);
                }
                else
                {
                    moveSelection(keyCode);
                }
            }
            else if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
        		short tempCategory = category;
                category = -1;
                setState(state, tempCategory);
            }
            break;
        }

        case GameScreenState.SCREEN_PLAYER_SELECT:
        {
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                selectedRider = -1;
                setState(GameScreenState.SCREEN_MENU, 0);
            }
            else if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
                saveGame();
            	setState(GameScreenState.SCREEN_MODE_SELECT, 0);
            }
            else if(keyCode == Canvas.RIGHT)
            {
                selectedRider = (selectedRider == 6 ? 0 : selectedRider + 1);
                MainCanvas.selectRider(selectedRider);
                textLines = wrapText(riderDescriptions[selectedRider], 174);
            }
            else if(keyCode == Canvas.LEFT)
            {
                selectedRider = (selectedRider == 0 ? 6 : selectedRider - 1);
                MainCanvas.selectRider(selectedRider);
                textLines = wrapText(riderDescriptions[selectedRider], 174);
            }
            break;
        }

        case GameScreenState.SCREEN_MODE_SELECT:
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                setState(GameScreenState.SCREEN_MENU, 0);
            }
            else if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
                inPractice = true;
                trackIndex = 0;
                setState(GameScreenState.SCREEN_TRACK, 0);
            }
            else if(keyCode == Canvas.KEY_NUM2)
            {
            	inPractice = false;
            	if(raceNumber == -1)
            	{
                	setState(GameScreenState.SCREEN_DIFFICULTY, 0);
            	}
            	else
            	{
                	trackIndex = raceNumber;
                	setState(GameScreenState.SCREEN_TRACK, 0);
            	}
            }
            else if(keyCode == Canvas.KEY_NUM3 && raceNumber >= 0)
            {
            	raceNumber = -1;
            	MainCanvas.championshipPoints[0] = 0;            	
            	saveGame();
            	setState(state, 0);
            }
            else if(keyCode == Canvas.KEY_NUM3 &&
            		raceNumber == -1 || keyCode == Canvas.KEY_NUM4 && raceNumber >= 0)
            {
            	setState(GameScreenState.SCREEN_SHOP_INDEX, 0);
            }
            else
            {
                moveSelection(keyCode);
            }
            break;

        case GameScreenState.SCREEN_SHOP_INDEX:
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                setState(GameScreenState.SCREEN_MODE_SELECT, raceNumber == -1 ? 2 : 3);
            }
            else if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
                setState(GameScreenState.SCREEN_SHOP_PARTS, 0);
            }
            else if(keyCode == Canvas.KEY_NUM2)
            {
                setState(GameScreenState.SCREEN_SHOP_REPAIR, 0);
            }
            else if(keyCode == Canvas.KEY_NUM3)
            {
                shopItem = bikeIndex;
                savedTier = tier;
                setState(GameScreenState.SCREEN_SHOP_BIKES, 0);
            }
            else
            {
                moveSelection(keyCode);
            }
            break;

        case GameScreenState.SCREEN_DIFFICULTY:
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                setState(GameScreenState.SCREEN_MODE_SELECT, 1);
            }
            else if(keyCode > Canvas.KEY_NUM0 && keyCode < Canvas.KEY_NUM4)
            {
                difficulty = keyCode - Canvas.KEY_NUM1;
                trackIndex = 0;
                raceNumber = 0;
                for(int t = 0; t < 7; ++t)
                {
                	MainCanvas.championshipPoints[t] = 0;
                	MainCanvas.riderSpeeds[t] = bikeStats[difficulty][Math.abs(random.nextInt()) % bikeStats[difficulty].length][0] + Math.abs(random.nextInt()) % 10;
                }
                saveGame();
            	setState(GameScreenState.SCREEN_TRACK, 0);
            }
            else
            {
                moveSelection(keyCode);
            }
            break;

        case GameScreenState.SCREEN_TRACK:
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                setState(GameScreenState.SCREEN_MODE_SELECT, 0);
            }
            else if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
            	betOpponent = -1;
            	if(inPractice && cash > 10)
            	{
                	betOpponent = Math.abs(random.nextInt()) % 6;
            		setState(GameScreenState.SCREEN_BET, 0);
            		return;
            	}
            	startWait();
            }
            else if(keyCode == Canvas.RIGHT && inPractice)
            {
                trackIndex++;
                if(trackIndex >= 9)
                {
                    trackIndex = 0;
                }
            }
            else if(keyCode == Canvas.LEFT && inPractice)
            {
                trackIndex--;
                if(trackIndex < 0)
                {
                    trackIndex = 8;
                }
            }
            break;

        case GameScreenState.SCREEN_RESULTS:
            if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
                if(inPractice)
                {
                    setState(GameScreenState.SCREEN_MODE_SELECT, 0);
                }
                else
                {
                    setState(GameScreenState.SCREEN_CHAMPIONSHIP, 0);                	
                }
            }
            break;

        case GameScreenState.SCREEN_SHOP_BIKES:
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                setState(GameScreenState.SCREEN_SHOP_INDEX, 2);
            }
            else if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
                if(bikePrices[shopItem] > cash + bikeValue || shopItem == bikeIndex)
                {
                    return;
                }

                state = GameScreenState.SCREEN_SHOP_BUY;
                menuItems = new String[1];
                menuItems[0] = "Purchase?";
            }
            else if(keyCode == Canvas.RIGHT)
            {
                shopItem++;
                if(shopItem == bikePrices.length)
                {
                    shopItem = 0;
                }
            }
            else if(keyCode == Canvas.LEFT)
            {
                shopItem--;
                if(shopItem < 0)
                {
                    shopItem = bikePrices.length - 1;
                }
            }
            break;

        case GameScreenState.SCREEN_SHOP_BUY:
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                setState(GameScreenState.SCREEN_SHOP_BIKES, 0);
            }
            else if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
            	tier = savedTier;
                bikeIndex = shopItem;

                // Add bike worth.
                cash += bikeValue;

                // Pay for new bike.
                bikeValue = bikePrices[bikeIndex];
                cash -= bikeValue;

                MainCanvas.baseTopSpeed = bikeStats[bikeIndex][0][0];
                MainCanvas.topSpeed = MainCanvas.baseTopSpeed;
                MainCanvas.handling = bikeStats[bikeIndex][0][2];
                MainCanvas.acceleration = bikeStats[bikeIndex][0][3];
                for (int t = upgradeLevels.length - 1; t >= 0; t--)
                {
                    upgradeLevels[t] = 0;
                    MainCanvas.partDamage[t] = 0;
                }
                saveGame();
                setState(GameScreenState.SCREEN_SHOP_INDEX, 2);
            }
            break;

        case GameScreenState.SCREEN_SHOP_PARTS:
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                setState(GameScreenState.SCREEN_SHOP_INDEX, 0);
            }
            else if(keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM4)
            {
                category = (short)(keyCode - Canvas.KEY_NUM1);
                shopItem = upgradeLevels[category];
                setState(GameScreenState.SCREEN_SHOP_PART_SELECT, 0);
            }
            else
            {
                moveSelection(keyCode);
            }
            break;

        case GameScreenState.SCREEN_SHOP_PART_SELECT:
        {
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                shopItem = 0;
                setState(GameScreenState.SCREEN_SHOP_PARTS, category);
            }
            else if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
                int price = category < 3 ? partStats[category][upgradeLevels[category]][0] : bikeStats[bikeIndex][upgradeLevels[category]][1];
                int fittedPrice = price;
                price = price * (100 - (MainCanvas.partDamage[category] >> 16)) / 100;

                // Purchase check
                if(upgradeLevels[category] == shopItem ||
                   (category < 3 && partStats[category][shopItem][0] > cash + price) ||
                   (category == 3 && bikeStats[bikeIndex][shopItem][1] > cash + price))
                {
                    return;
                }
                if(category < 3)
                {
                    cash += price;
                    bikeValue -= fittedPrice;
                    MainCanvas.topSpeed -= partStats[category][upgradeLevels[category]][1];
                    MainCanvas.baseTopSpeed -= partStats[category][upgradeLevels[category]][1];

                    if(category == 1)
                    {
                        MainCanvas.handling -= partStats[category][upgradeLevels[category]][3];
                    }
                    else if(category == 2)
                    {
                        MainCanvas.acceleration -= partStats[category][upgradeLevels[category]][3];
                    }

                    upgradeLevels[category] = shopItem;
                    MainCanvas.partDamage[category] = 0;
                    cash -= partStats[category][shopItem][0];
                    bikeValue += partStats[category][shopItem][0];
                    MainCanvas.topSpeed += partStats[category][shopItem][1];
                    MainCanvas.baseTopSpeed += partStats[category][shopItem][1];
                    if(category == 1)
                    {
                        MainCanvas.handling += partStats[category][shopItem][3];
                    }
                    else if(category == 2)
                    {
                        MainCanvas.acceleration += partStats[category][shopItem][3];
                    }
                }
                else
                {
                    cash += price;
                    bikeValue -= fittedPrice;
                    MainCanvas.baseTopSpeed -= bikeStats[bikeIndex][upgradeLevels[category]][0];
                    MainCanvas.handling -= bikeStats[bikeIndex][upgradeLevels[category]][2];
                    MainCanvas.acceleration -= bikeStats[bikeIndex][upgradeLevels[category]][3];
                    upgradeLevels[category] = shopItem;
                    MainCanvas.partDamage[category] = 0;
                    cash -= bikeStats[bikeIndex][shopItem][1];
                    bikeValue += bikeStats[bikeIndex][shopItem][1];
                    MainCanvas.baseTopSpeed += bikeStats[bikeIndex][shopItem][0];
                    MainCanvas.topSpeed = MainCanvas.baseTopSpeed;
                    MainCanvas.handling += bikeStats[bikeIndex][shopItem][2];
                    MainCanvas.acceleration += bikeStats[bikeIndex][shopItem][3];
                }
                saveGame();
            }
            else if(keyCode == Canvas.RIGHT)
            {
                shopItem++;
                if((category < 3 &&
                    shopItem == partNames[category].length) ||
                   (category == 3 &&
                    shopItem == bikeStats[bikeIndex].length))
                {
                    shopItem = 0;
                }
            }
            else if(keyCode == Canvas.LEFT)
            {
                shopItem--;
                if(shopItem < 0)
                {
                    if(category < 3)
                    {
                        shopItem = partNames[category].length - 1;
                    }
                    else
                    {
                        shopItem = bikeStats[bikeIndex].length - 1;
                    }
                }
            }
            else
            {
                moveSelection(keyCode);
            }
            break;
        }

        case GameScreenState.SCREEN_SHOP_REPAIR:
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                setState(GameScreenState.SCREEN_SHOP_INDEX, 1);
            }
            else if(keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM5)
            {
                if(selection == 4)
                {
                    int partsCost = (MainCanvas.partDamage[0]) >> 16;
                    partsCost += (MainCanvas.partDamage[1]) >> 16;
                    partsCost += (MainCanvas.partDamage[2]) >> 16;
                    partsCost += (MainCanvas.partDamage[3]) >> 16;

                    if(cash >= partsCost)
                    {
                        cash -= partsCost;
                        MainCanvas.partDamage[0] = 0;
                        MainCanvas.partDamage[1] = 0;
                        MainCanvas.partDamage[2] = 0;
                        MainCanvas.partDamage[3] = 0;
                        MainCanvas.topSpeed = MainCanvas.baseTopSpeed;
                        saveGame();
                    }
                }
                else
                {
                    int cost = (MainCanvas.partDamage[selection]) >> 16;
                    if(cost > 5)
                    {
                        cost = 5;
                    }
                    if((MainCanvas.partDamage[selection] > 0) && cash >= cost)
                    {
                        cash -= cost;

                        // Damage is 16.16 fixed point; one repair removes 5 points.
                        if(MainCanvas.partDamage[selection] > 327680)
                        {
                            MainCanvas.partDamage[selection] -= 327680;
                        }
                        else
                        {
                            MainCanvas.partDamage[selection] = 0;
                        }
                        if(selection == 3)
                        {
                            MainCanvas.topSpeed = MainCanvas.baseTopSpeed;
                        }
                        saveGame();
                    }
                }
            }
            else if(keyCode == Canvas.UP)
            {
                if(selection > 0)
                {
                    selection--;
                }
                else
                {
                    selection = 4;
                }
            }
            else if(keyCode == Canvas.DOWN)
            {
                if(selection < 4)
                {
                    selection++;
                }
                else
                {
                    selection = 0;
                }
            }
            break;

        case GameScreenState.SCREEN_BET:
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
            	// Clear
            	betAmount = 0;
            }
        	else if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
        	{
        		keyCode -= Canvas.KEY_NUM0;
        		if(!(betAmount == 0 && keyCode == 0))
        		{
        			final int lastBet = betAmount;
        			betAmount *= 10;
        			betAmount += keyCode;
        			if(betAmount > 50 || betAmount > cash)
        			{
        				betAmount = lastBet;
        			}
        		}
        	}
            else if(keyCode == Canvas.FIRE)
            {
        		if(betAmount > 0)
        		{
        			cash -= betAmount;
        		}
        		else
        		{
        			betOpponent = -1;
        		}
        		System.gc();
            	startWait();
            }
        	break;

        case GameScreenState.SCREEN_ABOUT:
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                setState(GameScreenState.SCREEN_MENU, 3);
            }
            break;

        case GameScreenState.SCREEN_CHAMPIONSHIP:
            if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
            	if(raceNumber == 9)
            	{
                    setState(GameScreenState.SCREEN_FINAL_RESULTS, 0);            		
            	}
            	else
            	{
                    setState(GameScreenState.SCREEN_MODE_SELECT, 1);
            	}
            }
            break;

        case GameScreenState.SCREEN_FINAL_RESULTS:
            if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
                setState(GameScreenState.SCREEN_MENU, 0);
            }
            break;

        case GameScreenState.SCREEN_CONFIRM:
            if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT_ALT)
            {
                setState(GameScreenState.SCREEN_MENU, 4);
            }
            else if(keyCode == Canvas.KEY_NUM1 || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT_ALT)
            {
            	setState(GameScreenState.SCREEN_SPLASH, SCREEN_SPLASH_MAIN2);
            }
            else if(keyCode == Canvas.KEY_NUM2)
            {
                setState(GameScreenState.SCREEN_MENU, 4);
            }
            else
            {
                moveSelection(keyCode);
            }
            break;

        default:
            break;
        }
    }

    private static final void startWait()
    {
        state = GameScreenState.SCREEN_WAIT;
        restartMusic();
    }

    public static final void finishRace()
    {
        stopAllSounds();
        MainCanvas.raceState = 0;
        if(betOpponent != -1)
        {
        	// Did we win?
        	if(MainCanvas.finishPositions[0] < MainCanvas.finishPositions[betOpponent + 1])
        	{
                cash += betAmount << 1;
                finishMessage = "You won your bet! You get $" + betAmount;
        	}
        	else
        	{
                finishMessage = "You lost your bet. You hand over $" + betAmount;
        	}
        }
        else
        {
        	finishMessage = "";
        }
        if(!inPractice)
        {
        	int baseWinnings = difficulty + 1;
        	int winnings;
        	if(MainCanvas.finishPositions[0] == 1)
        	{
        		winnings = baseWinnings * 100;
                finishMessage = finishMessage + "~ ~You won!" + "~Your winnings are $" + winnings;
        	}
        	else if(MainCanvas.finishPositions[0] == 2)
        	{
        		winnings = baseWinnings * 50;
                finishMessage = finishMessage + "~ ~You came second" + "~Your winnings are $" + winnings;
        	}
        	else if(MainCanvas.finishPositions[0] == 3)
        	{
        		winnings = baseWinnings * 20;
                finishMessage = finishMessage + "~ ~You managed third" + "~Your winnings are $" + winnings;
        	}
        	else
        	{
        		winnings = 0;
        	}
            cash += winnings;
        }
        finishMessage = finishMessage + "~ " + "~Time: " + MainCanvas.formatTime(MainCanvas.raceTime);
        if(MainCanvas.raceTime < bestTimes[trackIndex] || 0 == bestTimes[trackIndex])
        {
            bestTimes[trackIndex] = (int)MainCanvas.raceTime;
            finishMessage = finishMessage + "~New best time!" + "~ ";
        }
        finishMessage = finishMessage + "~Best Run: " + MainCanvas.formatTime(MainCanvas.bestLapTime);
        if(MainCanvas.bestLapTime < bestRuns[trackIndex] || 0 == bestRuns[trackIndex])
        {
            bestRuns[trackIndex] = (int)MainCanvas.bestLapTime;
            finishMessage = finishMessage + "~New best time!";
        }
        if(!inPractice)
        {
            awardChampionshipPoints();
        }
        saveGame();
        setState(GameScreenState.SCREEN_RESULTS, 0);
    }

    private static final void awardChampionshipPoints()
    {
        for (int t = 0; t < 7; t++)
        {
            if(MainCanvas.finishPositions[t] <= 5)
            {
                pointsGained[t] = 12 - (MainCanvas.finishPositions[t] << 1);
                MainCanvas.championshipPoints[t] += pointsGained[t];
            }
            else
            {
                pointsGained[t] = 0;
            }
        }
        raceNumber++;
    }

	public static final void openPauseMenu() 
	{
        optionsOpen = true;
		setState(GameScreenState.SCREEN_PAUSED, 1);
		stopAllSounds();
	}

    private static final void layoutMenu(int items)
    {
        // Menu and title.
        menuTop = (panelHeight - (items * lineHeight)) / 2;
        menuTop += topBarY + 4;
        menuScroll = menuTop + (lineHeight * selection);
        menuScroll = menuScroll << 16;
    }

    private static final void drawTextBlock(int startY, boolean clip)
    {
        final Graphics g0 = MainCanvas.screenGraphics;
        if(clip)
        {
            g0.setClip(0, topBarY, 176, panelHeight);
        }
        g0.setColor(0xffffff);
        int t = 0;
        do
        {
            g0.drawString(textLines[t], 88, startY, Graphics.TOP | Graphics.HCENTER);
            t++;
            startY += g0.getFont().getHeight() + 1;
        }
        while(t < textLines.length);

        g0.setClip(0, 0, 176, 204);

        textMaxScroll = t * (g0.getFont().getHeight() + 1);
        if(clip)
        {
            textMaxScroll -= panelHeight;
        }
        textMaxScroll += (2);
        updateScroll();
    }

    // Draws a pulsing highlight frame around the given area.
    private static final void drawSelectionBox(Graphics g, int x, int y, int width, int height)
    {
        int col = (int)(MainCanvas.frameCounter & 0xffL);
        if(col > 127)
        {
            col = 255 - col;
        }
        col += 120;
        g.setColor(col, col, col);
        if((MainCanvas.frameCounter & 0x100L) == 0L)
        {
            g.drawRect(x - 1, y - 1, width + 1, height + 1);
            g.drawLine(x - 1, y - 2, x + width, y - 2);
            g.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
            g.drawLine(x - 2, y - 1, x - 2, y + height);
            g.drawLine(x + width + 1, y - 1, x + width + 1, y + height);
        }
    }

    private static final void drawTitle(Graphics g0)
    {
        if(title != null)
        {
            g0.setColor(0xffffff);
            g0.setFont(boldFont);
            g0.drawString(title, 174, 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static final void drawShadowText(String str, int x, int y, int anchor, Graphics g, int color)
    {
		g.setColor(0);
		g.drawString(str, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
    }

    private static final void drawSplashAnimation(Graphics g, boolean clear)
    {
        if(backgroundImages[0] == null && slideX == 176)
        {
            for(int t = 0; t < 2; ++t)
            {
                try
                {
                     backgroundImages[t] = Image.createImage("/mf" + t);
                }
                catch (Exception ioException)
                {
                }
            }
            stateStartTime = System.currentTimeMillis();
        }

        long time = System.currentTimeMillis() - stateStartTime;
        slideX = (int)(176L - (time >> 4));
        if(slideX < -88)
        {
            slideX = -89;
        }

        if(backgroundImages[0] != null)
        {
            final int mfStart = 88 - (backgroundImages[1].getWidth() >> 1);
            final int mfEnd = mfStart + backgroundImages[1].getWidth() - 10;
            g.setColor(0x0);
            g.fillRect(0, 0, 176, 204);

            g.drawImage(backgroundImages[0], 88, 102, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.setFont(font);
            g.setClip(0, 88, 176, scrollHeight);

            if(slideX >= mfStart)
            {
                g.clipRect(slideX + 38, 88, mfEnd - (slideX + 38), scrollHeight);
                g.drawImage(backgroundImages[1], 88, 88, Graphics.HCENTER | Graphics.TOP);
                g.setClip(0, 88, 176, scrollHeight);
                g.clipRect(slideX, 88, 40, scrollHeight);
                g.drawImage(backgroundImages[1], slideX, 88, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawImage(backgroundImages[1], 88, 88, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }


	private static final void sortChampionship()
	{
        int t = 6;
        int points = 0;
        do
        {
            for (int u = 6; u >= 0; u--)
            {
                if(MainCanvas.championshipPoints[u] == points)
                {
                	championshipOrder[t] = u;
                    t--;
                }
            }
            points++;
        }
        while(t >= 0);
	}

    private static final void assignChampionshipPlaces()
    {
    	sortChampionship();
    	int pos = 1;
        for (int t = 0; t < 7; t++)
        {
        	if(championshipOrder[t] != 0)
        	{
                MainCanvas.finishPositions[championshipOrder[t]] = pos;
                pos++;
        	}
        }
        MainCanvas.finishPositions[0] = 0x7;
    }

	private static final void drawBackground(boolean clear, Graphics g)
	{

        if(clear)
        {
		    MainCanvas.screenGraphics.setColor(0);
		    MainCanvas.screenGraphics.fillRect(0, topBarY, 176, panelHeight);
        }        	
		else
		{
		    g.setColor(0xcba91a);
		    g.fillRect(0, 0, 176, 204);
		    
		    g.setColor(0xffd520);
		    g.fillArc(38, 52, 100, 100, 0, 360);

		    g.setColor(0xcba91a);
		    for(int t = 0; t < 6; ++t)
		    {
		    	g.drawLine(88 - t, 52, 88 - t - 25, 152);
		    }
		}
	    g.setColor(236, 27, 45);
	    g.fillRect(0, 0, 176, topBarY);
	    g.fillRect(0, bottomBarY, 176, 204 - bottomBarY);
	    g.setColor(242, 96, 108);
	    g.fillRect(0, topBarY - 1, 176, 1);
	    g.fillRect(0, topBarY - 3, 176, 1);
	    g.fillRect(0, bottomBarY + 1, 176, 1);
	    g.fillRect(0, bottomBarY + 3, 176, 1);
	    
	    g.setColor(246, 145, 154);
	    g.fillRect(0, topBarY - 2, 176, 1);
	    g.fillRect(0, bottomBarY + 2, 176, 1);
	}

    private static final boolean loadNextImage()
    {
    	if(imagesLoaded < 8)
    	{
    		try
    		{
				sprites[imagesLoaded] = Image.createImage("/" + imageNames[imagesLoaded] + ".png");
    			++imagesLoaded;    			
    		}
    		catch(Exception io)
    		{
    		}
			return(false);
    	}
    	else
    	{
    		return(true);
    	}
    }

    private static final void drawIcon(Graphics g, int id, int x, int y, boolean detail)
    {
        g.setClip(x, y, 20, 20);
        g.drawImage(sprites[1], x - (id * 20), y, 0);
        g.setClip(0, 0, 176, 204);
        if(detail)
        {
            g.drawRect(x - 2, y - 2, 23, 23);
        }
    }

    public static final boolean isBettingOpen()
    {
    	if(MainCanvas.raceState == 0 && state == GameScreenState.SCREEN_BET)
    	{
    		return(true);
    	}
    	else
    	{
    		return(false);
    	}
    }

	private static final void drawEngineSpecs(Graphics g, int charHeight) 
	{
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString("Power: " + engineSpecs[shopItem][0][1] + "HP", 88, topBarY + (charHeight << 1) - (charHeight >> 1), Graphics.HCENTER | Graphics.TOP);
		g.drawString("Torque: " + engineSpecs[shopItem][0][2] + "Nm", 88, topBarY + (charHeight * 3) - (charHeight >> 1), Graphics.HCENTER | Graphics.TOP);
		g.drawString("Weight: " + engineSpecs[shopItem][0][3] , 88, topBarY + (charHeight << 2) - (charHeight >> 1), Graphics.HCENTER | Graphics.TOP);
		g.drawString("Speed: " + bikeStats[shopItem][0][0], 88, topBarY + (charHeight * 5) - (charHeight >> 1), Graphics.HCENTER | Graphics.TOP);
	}

	private static final void drawCash() 
	{
		Graphics g = MainCanvas.screenGraphics;
        g.setColor(0xffff);
        g.drawString("Cash $" + cash, 2, bottomBarY - 2, Graphics.BOTTOM | Graphics.LEFT);
	}    
	
	// Scrolls the text block while up (4) or down (8) is held.
	private static final void updateScroll()
	{
        if((MainCanvas.keyStates & 4) != 0)
        {
        	if(textScroll > 0)
        	{
        		textScroll -= font.getHeight() * 2;
        	}
        }
        else if((MainCanvas.keyStates & 8) != 0 && textScroll < textMaxScroll)
        {
        	textScroll += font.getHeight() * 2;
        }
	}

	public static final void restartMusic()
	{
		playSound(0);
	}
	
	private static final void drawIntro()
	{
		Graphics g = MainCanvas.screenGraphics;
    	g.setFont(font);
    	g.setClip(0, 0, 176, 204);
		g.setColor(0);
		g.fillRect(0, 0, 176, 204);
		g.setColor(0xffffff);
		int scroll;
		if(introDone)
		{
			// Scroll off the screen until blank.
			scroll = textMaxScroll - 204;
			if(System.currentTimeMillis() - stateStartTime > 2000L)
	        {
				if(subState == SCREEN_SPLASH_MAIN2)
				{
					System.out.println("Quit out");
					MainCanvas.running = false;
				}
	            setState(GameScreenState.SCREEN_SPLASH, ++subState);
	            return;
	        }
		}
		else
		{
			int time = (int)(System.currentTimeMillis() - stateStartTime) - 3000;
			if(time < 0)
			{
				time = 0;
			}
			scroll = time >> 6; // Divide by 64
		}
		drawTextBlock(1 - scroll, false);
		if(!introDone && scroll >= textMaxScroll - 204)
		{
			introDone = true;
			stateStartTime = System.currentTimeMillis();
		}
	}

    public static Player sounds[];

    static void playSound(final int i)
    {
    	if(!soundOn)
    	{
    		return;
    	}
    	
    	if (sounds == null)
    		return;

    	if (sounds[i] == null)
    		return;

    	try
    	{
    		stopAllSounds();
    		sounds[i].start();
    	} catch (final Exception me)
    	{
            System.out.println("sound screw up");
    	}
    }

    static void stopSound(final int i)
    {
    	if (sounds == null)
    		return;

    	if (i == -1)
    		return;

    	if (sounds[i] == null)
    		return;

    	try
    	{
    		sounds[i].stop();
    	} catch (final MediaException me)
    	{
    	}
    }

    static void stopAllSounds()
    {
    	int i;
    	for (i = 0; i < sounds.length; i++)
    		stopSound(i);
    }

	private final static Image loadImage(final String filename) 
	{
		Image loadedImage;
		try
		{
			loadedImage = Image.createImage("/" + filename + ".png");
		}
		catch(Exception io)
		{
			loadedImage = null;
		}
		return(loadedImage);
	}

    public static final void loadSound(final int i)
    {
    	String fn = "blee";
    	if (sounds[i] != null)
    		return;

    	try
    	{
    		fn = ("/" + soundFiles[i]);
    		final InputStream is = sounds.getClass().getResourceAsStream(fn);
    		sounds[i] = Manager.createPlayer(is, "audio/midi");
    		sounds[i].realize();
    		sounds[i].setLoopCount(-1);
    	}
    	catch (final Exception mpe)
    	{
            System.out.println("Sound not loaded " + fn);
    	}
    	System.gc();
    }	   
    
    public static final void initSounds()
    {
        sounds = new Player[2];
        for (int i = 0; i < soundFiles.length; i++)
        {
            loadSound(i);
            System.gc();
        }
        System.gc();
    }
    

    public final static String soundFiles[]= {
        "tune.mid",
    };
    
    private static int scrollHeight = 100;
    private static int slideX = 176;
    private static long stateStartTime;
    private static int topBarY;
    private static int panelHeight;
    private static int bottomBarY;
    private static int centreY;
    private static final int[] championshipOrder = new int[7];
    private static final int[] pointsGained = new int[7];
    private static int champPosition;
    public static Font boldFont;
    public static Font font;
    private static int lineHeight;
    private static char state;
    private static int subState;
    private static short menuCount;
	// Selection and items in menu.
    private static short selection;
    private static int menuTop;
    private static String[] menuItems;
    private static String title;
    // Are options being displayed
    private static boolean optionsOpen = false;
    static boolean waitingForKey = false;
    // Is the hint system on.
    private static boolean hintsOn = false;
    // Are sounds enabled.
    public static boolean soundOn = true;
    private static final Random random = new Random();
	private static final int SaveGameRecordNumber = 1;
    // Menu scroll position, 16.16 fixed point.
    private static int menuScroll;
    private static int textScroll;
    private static int textMaxScroll;
    private static String[] textLines;
    public static int selectedRider = -1;
    

    // Track.
    private static boolean inPractice;
    public static int difficulty;
    private static int raceNumber;
    public static int trackIndex;
    
    public static int cash;
    private static int betAmount;
    public static int betOpponent;
    private static int bikeIndex = 0;
	private static int bikeValue;
	private static int tier = 0;
	private static int savedTier;
	private static final int[] upgradeLevels = new int[] { 0, 0, 0, 0 };
	private static final int[] bestRuns = new int[9];
	private static final int[] bestTimes = new int[9];
	private static String finishMessage;
	private static int shopItem = 0;
	private static short category = 0;
	public static final String[] positionNames = new String[] { "1st", "2nd", "3rd", "4th", "5th", "6th", "7th" };
	private static final String[] betMessages = new String[] { "Do you want to make the race more interesting with a little bet?", "Let's say we spice this race up with a wager.", "Do you want to put your money where your mouth is?", "Fancy losing some cash after I've beaten you?", "I'd like to make some easy money, and you seem like a sucker.", "Gambling is for fools, and since you're a fool...." };
    public static final String[] riderNames = new String[] { "Max", "Elvira", "James", "Simone", "Sito", "Mia", "Boris (aka Dr. Bo)" };
    public static final String[] riderDescriptions = new String[] { "Fighter pilot by trade, Max rides to fly.", "Gorgeous and every man's dream.  They call her the shredder.", "Known as King James - King of the road.", "She's smooth, she's fast, oh please don't crash this beautiful thing.", "A Spaniard born to ride, Sito wears knee-pucks on his elbows.", "Corporate exec by day, Redline Extreme by bike.", "A rocket scientist, Dr. Bo takes his theory to the road." };
	private static final String[][] tracks = new String[][] {
		new String[] { "Milan Autostrada", "2.1m" },
		new String[] { "Piedmont", "2.02m" },
		new String[] { "Calabria", "4.3m" },
		new String[] { "Sicily", "1.97m" },
		new String[] { "Veneto", "2.2m" },
		new String[] { "Sardinia", "3.95m" },
		new String[] { "Po Valley", "1.96m" },
		new String[] { "Tuscan Autostrada", "2.23m" },
		new String[] { "Centopassi", "4.03m" }};
	private static final String[] weatherNames = new String[] { "Dry", "Wet", "Variable" };
	private static final String[] bikeNames = new String[] { "Monster", "MultiStrada", "Paul Smart Replica", "SuperSport", "Superbike" };
	private static final String[][] tireSizes = new String[][] { new String[] { "17.5", "13.5" }, new String[] { "12.2", "10.6" }, new String[] { "8.8", "6.4" } };
	private static final int[] bikePrices = new int[] { 0, 750, 1500, 2500, 4000 };
	private static final String[][] partNames = new String[][] { new String[] { "Street Wheel (DOT)", "Aluminum Wheel", "Magnesium Wheel" }, new String[] { "Standard Shock", "Racing Shock", "Course Racing Shock" }, new String[] { "Stainless Steel", "Carbon Fibre", "Titanium Race" } };
	private static final int[][][] partStats = new int[][][] {
		new int[][] { new int[] { 0, 0, 31, 0 }, new int[] { 100, 2, 23, 0 }, new int[] { 125, 4, 15, 0 } },
		new int[][] { new int[] { 0, 0, 0, 0 }, new int[] { 200, 2, -10, 10 }, new int[] {300, 3, -15, 20 } },
		new int[][] { new int[] { 0, 0, 0, 0 }, new int[] { 150, 3, -5, 1 }, new int[] { 300, 4, -9, 2 } } };
	private static final String[][][] engineSpecs = new String[][][] {
		new String[][] { new String[] { "620 cc Engine", "60", "53.3", "389" }, new String[]{ "800 cc Engine", "73", "69", "394" }, new String[] { "DS 1000 cc Engine", "84", "84", "416" }},
		new String[][] { new String[] { "DS 1000 cc Engine", "84", "84", "441" } },
		new String[][] { new String[] { "DS 1000 cc Engine", "84", "84", "422.6" } },
		new String[][] { new String[] { "800 cc Engine", "74.5", "70", "409.3" }, new String[]{ "DS 1000 cc Engine", "85.5", "87.5", "415.6" }},
		new String[][] { new String[] { "Testastretta 999", "124", "102", "438" }, new String[] { "Testastretta 999S", "136", "106", "438" }, new String[] { "Testastretta 999R", "150", "116.7", "423" }}};
	private static final int[][][] bikeStats = new int[][][] {
		new int[][] { new int[] { 110, 0, 60, 5 }, new int[] { 120, 200, 85, 7 }, new int [] { 136, 400, 100, 10 }},
		new int[][] { new int[] { 130, 0, 90, 8 } },
		new int[][] { new int[] { 136, 0, 100, 9 } },
		new int[][] { new int[] { 122, 0, 85, 7 }, new int[] { 142, 600, 110, 11 }},
		new int[][] { new int[] { 162, 0, 120, 12 }, new int[] { 165, 800, 130, 14 }, new int[] { 172, 1200, 140, 16 } }};
	private static final String[] helpTexts = new String[] { 
		"Use the direction pad up and down or keys 8 and 2 to shift gears. Acceleration is automatic so gear selection is very important. To turn left and right use the direction controls on the pad or keys 4 and 6 to steer your bike. To make your bike turn even sharper on tight bends use the power slide by releasing the steering key and quickly pressing it again when turning. If you successfully power slide the back end of the bike will kick out and a drift of smoke will come from your back tire, but be careful; sliding can be dangerous, as sliding for too long will cause you to lose control resulting in a crash.",
		"Use left and right on the direction pad or keys 4 and 6 to choose the item you wish to purchase. The parts available will affect the performance of your bike so visit whenever you've got money to spare! Also keep an eye on the condition of your bike parts in the repair shop, pay for repairs to keep your bike in top condition.",
		"Stay on the track! Running onto the road verge will cause your bike to wear quickly and at high speeds may even cause a bad crash. Look out for road signs indicating sharp bends and try to use the drift whenever possible. Correct gear selection is essential to navigate the courses safely but quickly.",
		"When you practice you get a chance to gamble up to $50. If you have enough cash and you take the wager make sure to beat your opponent to double your original bet." };
	private static final String[] helpTitles = new String[] { "Controls", "Shop", "Racing", "Betting" };
	private static final String[] partCategories = new String[] { "Wheels", "Suspension", "Exhaust", "Engine" };
	public final static Image[] sprites = new Image[8];
	private static Image splashImage;
	private static Image logoImage;
    private static Image[] backgroundImages = new Image[2];
    // Loading images.
    private static int imagesLoaded = 0;
    private final static String imageNames[]= {"pbike", "parts", "faces", "oppobikes", "smoke", "panel", "speedo", "city",};

    private static boolean introDone = false;
}
