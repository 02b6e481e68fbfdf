/*
 * Holds one level object whose behaviour is chosen by type, with several kinds folded into type 9.
 * load reads the kind's parameters from the level stream and builds its sprites; update advances
 * animation, moves platforms and opens one-time hint dialogs; collidesWith tests a box against the
 * object's shape; render culls against the camera and draws. The methods share this object's
 * fields with Player, GameScreen and Level statics, and load must run first because the other
 * methods use the sprites and coordinates it sets.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Actor {
   
	public byte type = 0;
	/**
	 * Home or start point; moving kinds keep it fixed as one endpoint and track their live
	 * position in curX and curY.
	 */
	public short posX = 0;
	public short posY = 0;
	/**
	 * Meaning depends on type: column bottom Y (0), far endpoint X (20) or Y (21, 22, 23), amount
	 * or hint marker (9), phase length in frames (6), or packed bytes (3, 5).
	 */
	public short value = 0;
	/**
	 * Second parameter: far endpoint X for 22 and 23, or the countdown that drives type 6's phase
	 * changes.
	 */
	public short extra = 0;
	public short curX;
	public short curY;
	public byte velX;
	public byte velY;
	/**
	 * Phase of the type 1 and 20–22 state machines; 0 is idle for both.
	 */
	public byte state;
	private int timer;
	public SpriteAnim sprite = null;
	public SpriteAnim[] sprites;
	/**
	 * Starts true for most kinds; type 9 only updates and draws while it is true, and type 6 uses
	 * it as its current phase.
	 */
	public boolean flipped;
	/**
	 * Incremented on every type 3 render and used to pick that door's label frame, so labels
	 * follow the order in which doors are drawn.
	 */
	public static byte doorNumber = 0;
	private GameScreen world = null;
	
	/**
	 * Sets type and position, then reads only the fields this kind stores; a null stream leaves
	 * those fields at their earlier values.
	 */
	public final void load(int variant, int kind, short x, short y, DataInputStream stream, GameScreen screen) throws IOException
	{
		world = screen;
		type = (byte) kind;
		posX = x;
		posY = y;
		curY = y;
		flipped = true;
		
		switch(kind)
		{
			case 0:
				if(stream != null)
				{
					value = stream.readShort();
				}
				
				flipped = false;
				
				return;
			case 1:
				sprite = new SpriteAnim(15);
				timer = 0;
				curX = posX;
				curY = posY;
				state = 0;
				
				return;
			case 3:
				if(stream != null)
				{
					// True stores 0 and false stores 1 in the low byte, and the variant goes in
					// the high byte: variant 2 with false gives 0x0201.
					value = stream.readBoolean() ? (short) 0 : (short) 1;
					value |= variant << 8 & 0xff00;
				}
				
				sprite = new SpriteAnim(45);
				
				return;
			case 4:
				sprite = new SpriteAnim(14);
				flipped = false;
				value = 0;
				
				return;
			case 5:
				sprites = new SpriteAnim[3];
				sprites[0] = new SpriteAnim(27);
				sprites[1] = new SpriteAnim(31);
				sprites[2] = new SpriteAnim(5);
				sprite = sprites[0];
				flipped = false;
				
				return;
			case 6:
				sprites = new SpriteAnim[3];
				sprites[0] = new SpriteAnim(54);
				sprites[1] = new SpriteAnim(12);
				sprites[2] = new SpriteAnim(56);
				sprites[2].setValueAt(0, 0, (byte) 3, 0);
				
				if(stream != null)
				{
					value = stream.readByte();
				}
				
				sprite = sprites[0];
				// Initial count of animation cycles for the first phase, 3 plus a term from two
				// random bits.
				extra = (short) (3 + FixedMath.toShort(Level.random.nextInt() & 3));
				flipped = true;
				
				return;
			case 7:
				// Kinds 7–15 all become type 9 here; only value and the sprite tell them apart
				// afterwards.
				type = 9;
				value = -1;
				sprite = new SpriteAnim(42);
				
				return;
			case 8:
				type = 9;
				value = -2;
				sprite = new SpriteAnim(41);
				
				return;
			case 10:
				type = 9;
				value = 50;
				sprite = new SpriteAnim(36);
				
				return;
			case 11:
				type = 9;
				value = 75;
				sprite = new SpriteAnim(37);
				
				return;
			case 12:
				type = 9;
				value = 100;
				sprite = new SpriteAnim(38);
				
				return;
			case 13:
				type = 9;
				value = 125;
				sprite = new SpriteAnim(39);
				
				return;
			case 14:
				type = 9;
				value = 200;
				sprite = new SpriteAnim(40);
				
				return;
			case 15:
				type = 9;
				value = 0;
				sprite = new SpriteAnim(43);
				
				return;
			// Falls through so that 22 reads its X endpoint first, then shares the Y read and
			// setup with 20 and 21.
			case 22:
				if (stream != null)
				{
					extra = stream.readShort();
				}
			case 20:
			case 21:
				if (stream != null)
				{
					value = stream.readShort();
				}

				sprite = new SpriteAnim(16);
				state = 0;
				timer = 0;
				curX = posX;
				curY = posY;
				
				switch(type)
				{
					case 20:
						// The sign points away from the endpoint because update negates the
						// velocity before the first move, so the first trip heads toward value.
						velX = posX > value ? (byte) 3 : (byte) -3;
						velY = 0;
						
						return;
					case 21:
						velX = 0;
						velY = posY > value ? (byte) 3 : (byte) -3;
						
						return;
					case 22:
						velX = posX > extra ? (byte) 3 : (byte) -3;
						
						// Swaps the endpoints so posY is always the upper one, which the type 22
						// clamp in update requires; curX and curY stay at the old start, now the
						// extra/value end.
						if(posY > value)
						{
							velY = 3;
							
							short swap = posX;
							posX = extra;
							extra = swap;
							
							swap = posY;
							posY = value;
							value = swap;
							
							return;
						}
						
						velY = -3;
						
						return;
					default:
						return;
				}
			case 23:
				if (stream != null)
				{
					extra = stream.readShort();
					value = stream.readShort();
				}
				
				return;
			case 24:
				sprite = new SpriteAnim(13);
				
				return;
			default:
				return;
		}
	}
	
	/**
	 * Always returns 0. Hint dialogs switch GameScreen to state 11 and set their hintLevels slot
	 * to -1, so a hint does not fire again while levelIndex is above -1.
	 */
	public final int update()
	{
		// player stands within reach of this actor
		boolean nearPlayer = MenuScreen.hintsOn() && Player.hurtTimer == 0 && GameScreen.state != 11 && posX > Player.posX - 30 && posY > Player.posY - Player.sprite.getBoundsY() - 30 && posX < Player.posX + 30 && posY < Player.posY + 30;
		
		switch(type)
		{
		case 1:
			// State 1 is entered elsewhere; after a one-frame wait the platform falls with speed
			// rising by 3 per frame, moving half the speed: 6, 9, 12 gives steps of 3, 4 and 6
			// pixels.
			switch(state)
			{
				case 1:
					timer++;
					
					if(timer > 0)
					{
						timer = 0;
						state = 2;
						sprite.advance();
						velY = 6;
					}
					
					break;
				case 2:
					curY += velY / 2;
					velY += 3;
					break;
				case 3:
					// State 3 moves by a shrinking velY until it turns negative, then state 4
					// climbs 2 pixels a frame back to posY and idles.
					if(velY < 0)
					{
						velY = -2;
						state = 4;
					}
					else
					{
						curY += velY / 2;
						velY--;
					}
					
					break;
				case 4:
					if(curY <= posY)
					{
						curY = posY;
						state = 0;
						timer = 0;
					}
					else
					{
						curY += velY;
					}
					
					break;
			}
			// Same test as nearPlayer but 75 pixels wide instead of 30.
			if(MenuScreen.hintsOn() && Player.hurtTimer == 0 && GameScreen.state != 11 && posX > Player.posX - 75 && posY > Player.posY - Player.sprite.getBoundsY() - 30 && posX < Player.posX + 75 && posY < Player.posY + 30 && Player.levelIndex <= Level.hintLevels[5])
			{
				Player.jumpCounter = 0;
				Level.hintLevels[5] = -1;
				GameScreen.clearInput();
				MenuScreen.loadText(50, true);
				GameScreen.state = 11;
				MenuScreen.start();
			}
			
			break;
		case 3:
			if(nearPlayer && Player.levelIndex <= Level.hintLevels[6])
			{
				Level.hintLevels[6] = -1;
				GameScreen.clearInput();
				MenuScreen.loadText(51, true);
				GameScreen.state = 11;
				MenuScreen.start();
			}
			
			break;
		case 4:
			if(nearPlayer && Player.levelIndex <= Level.hintLevels[1])
			{
				Level.hintLevels[1] = -1;
				GameScreen.clearInput();
				MenuScreen.loadText(46, true);
				GameScreen.state = 11;
				MenuScreen.start();
			}
			
			break;
		case 5:
			// The high byte of value picks the animation; for 1 and 5, flag bit 8 after a step
			// sets bit 4 and rewinds the sprite.
			switch(value >> 8)
			{
				case 1:
				case 5:
					sprite.advance();
				
					if((sprite.flags & 8) != 0)
					{
						sprite.flags |= 4;
						sprite.rewind();
					}
					
					break;
				case 3:
					sprite.advance();
					
					break;
				case 4:
					sprites[1].advance();
					
					break;
			}
			
			break;
		case 6:
			sprite.advance();
			
			// While flipped, extra counts finished animation cycles, choosing sprites[1] while
			// more than 2 remain; otherwise extra counts frames.
			if(flipped)
			{
				if((sprite.flags & 8) != 0)
				{
					if(extra <= 2)
					{
						sprite = sprites[0];
					}
					else
					{
						sprite = sprites[1];
					}
					
					sprite.reset();
					extra--;
				}
			}
			else
			{
				if((sprite.flags & 8) != 0)
				{
					sprite.reset();
				}
				
				extra--;
			}
			
			// On expiry the phase toggles: into flipped with a fresh random cycle count, or into
			// sprites[2] for value frames, so value 40 gives a 40-frame phase.
			if(extra <= 0)
			{
				flipped = !flipped;
				
				if(flipped)
				{
					sprite = sprites[0];
					sprite.reset();
					extra = (short) (3 + FixedMath.toShort(Level.random.nextInt() & 3));
				}
				else
				{
					sprite = sprites[2];
					sprite.reset();
					extra = value;
				}
			}
			
			if(nearPlayer && Player.levelIndex <= Level.hintLevels[2])
			{
				Level.hintLevels[2] = -1;
				GameScreen.clearInput();
				MenuScreen.loadText(47, true);
				GameScreen.state = 11;
				MenuScreen.start();
			}
			
			break;
		case 9:
			// Hint 3 belongs to value -1 and hint 4 to value -2; other amounts open no dialog.
			if(flipped)
			{
				sprite.advance();
				
				if(nearPlayer)
				{
					if(value == -1 && Player.levelIndex <= Level.hintLevels[3])
					{
						Level.hintLevels[3] = -1;
						GameScreen.clearInput();
						MenuScreen.loadText(48, true);
						GameScreen.state = 11;
						MenuScreen.start();
					}
					else
					{
						if(value == -2 && Player.levelIndex <= Level.hintLevels[4])
						{
							Level.hintLevels[4] = -1;
							GameScreen.clearInput();
							MenuScreen.loadText(49, true);
							GameScreen.state = 11;
							MenuScreen.start();
						}
					}
				}
			}
	
			break;
		case 20:
		case 21:
		case 22:
			sprite.advance();
			
			switch(state)
			{
				// Idles until timer passes 50, i.e. 51 frames, then reverses direction and starts
				// moving.
				case 0:
					timer++;
					
					if(timer > 50)
					{
						timer = 0;
						state = 1;
						
						switch(type)
						{
							case 20:
								velX *= -1;
								
								break;
							case 21:
								velY *= -1;
								
								break;
							case 22:
								velX *= -1;
								velY *= -1;
								
								break;
						}
					}
					
					break;
				// Steps by the velocity and clamps at whichever endpoint is crossed: with posX 100
				// and value 160, curX goes 103, 106… until it is set to 160 and the platform idles
				// again.
				case 1:
					curX += velX;
					curY += velY;
					
					switch(type)
					{
						case 20:
							if(posX < value)
							{
								if(curX <= posX)
								{
									curX = posX;
									state = 0;
								}
								else if(curX >= value)
								{
									curX = value;
									state = 0;
								}
							}
							else if(posX > value)
							{
								if(curX <= value)
								{
									curX = value;
									state = 0;
								}
								else if(curX >= posX)
								{
									curX = posX;
									state = 0;
								}
							}
							
							break;
						case 21:
							if(posY < value)
							{
								if(curY >= value)
								{
									curY = value;
									state = 0;
								}
								else if(curY <= posY)
								{
									curY = posY;
									state = 0;
								}
							}
							else if(posY > value)
							{
								if(curY >= posY)
								{
									curY = posY;
									state = 0;
								}
								else if(curY <= value)
								{
									curY = value;
									state = 0;
								}
							}
							
							break;
						case 22:
							// Only the posY < value orientations occur, since load swaps endpoints
							// to guarantee it.
							if(posX < extra && posY < value)
							{
								if(curX < posX || curY < posY)
								{
									curX = posX;
									curY = posY;
									state = 0;
								}
								else if(curX > extra || curY > value)
								{
									curX = extra;
									curY = value;
									state = 0;
								}
							}
							else if(posX > extra && posY < value)
							{
								if(curX > posX || curY < posY)
								{
									curX = posX;
									curY = posY;
									state = 0;
								}
								else if(curX < extra || curY > value)
								{
									curX = extra;
									curY = value;
									state = 0;
								}
							}
							
							break;
					}
					
					break;
			}
			
			break;
		case 24:
			sprite.advance();
			
			break;
		}
		
		return 0;
	}
	
	/**
	 * Arguments form an inclusive box in world coordinates; the result says whether it overlaps
	 * this object's shape.
	 */
	public final boolean collidesWith(int left, int top, int right, int bottom)
	{
		switch(type)
		{
		case 0:
		{
			// The column spans from one pixel above posY down to value, one frame 193 wide.
			int halfWidth = SpriteBank.getSpriteWidth(193) >> 1;
			int minX = posX - halfWidth;
			int maxX = posX + halfWidth;
			int minY = posY - 1;
					
			if(minX <= right && left <= maxX && minY <= bottom && top <= value)
			{
				return true;
			}
					
			return false;
		}
		case 1:
		{
			int halfWidth = SpriteBank.getSpriteWidth(203) >> 1;
			int height = SpriteBank.getSpriteHeight(203);
			int minX = curX - halfWidth;
			int maxX = curX + halfWidth;
			
			// Only the box's bottom edge is tested against the platform's height, and while it
			// moves the band is shifted by velY/2, matching the next step in update.
			if(state != 4 && state != 0)
			{
				int offset = velY / 2;
				
				if(minX <= right && left <= maxX && curY + offset <= bottom && bottom <= curY + height + offset)
				{
					return true;
				}
				
				return false;
			}
			
			if(minX <= right && left <= maxX && curY <= bottom && bottom <= curY + height)
			{
				return true;
			}
						
			return false;
		}
		case 3:
		{
			// Shifting by 3 keeps an eighth of the sprite width on each side, a narrow area
			// centred on the door.
			int halfWidth = SpriteBank.getSpriteWidth(108) >> 3;
			int height = SpriteBank.getSpriteHeight(108);
			int minX = posX - halfWidth;
			int maxX = posX + halfWidth;
			int minY = posY - height;
						
			if(minX <= right && left <= maxX && minY <= bottom && top <= posY)
			{
				return true;
			}
						
			return false;
		}
		case 4:
		case 6:
		{
			int halfWidth = sprite.getBoundsX() >> 1;
			int height = sprite.getBoundsY();
			int minX = posX - halfWidth;
			int maxX = posX + halfWidth;
			int minY = posY - height;
					
			if(minX <= right && left <= maxX && minY <= bottom && top <= posY)
			{
				return true;
			}
		
			return false;
		}
		case 5:
		{
			int halfWidth = sprite.getBoundsX() >> 1;
			int minX = posX - halfWidth;
			int maxX = posX + halfWidth;
						
			// A one-pixel line at posY across the sprite width.
			if(minX <= right && left <= maxX && posY <= bottom && top <= posY)
			{
				return true;
			}
					
			return false;
		}
		case 9:
		{
			int halfWidth = sprite.getBoundsX() >> 1;
			int halfHeight = sprite.getBoundsY() >> 1;
			int minX = posX - halfWidth;
			int maxX = posX + halfWidth;
			int minY = posY - halfHeight;
			int maxY = posY + halfHeight;
					
			if(minX <= right && left <= maxX && minY <= bottom && top <= maxY)
			{
				return true;
			}
			
			return false;
		}
		case 20:
		case 21:
		case 22:
		{
			int halfWidth = SpriteBank.getSpriteWidth(204) >> 1;
			int height = SpriteBank.getSpriteHeight(204);
			int minX = curX - halfWidth;
			int maxX = curX + halfWidth;
			
			// While moving, the band is shifted by velY, the distance the platform travels next
			// frame.
			if(state != 0)
			{
				if(minX <= right && left <= maxX && curY + velY <= bottom && bottom <= curY + height + velY)
				{
					return true;
				}
				
				return false;
			}
						
			if(minX <= right && left <= maxX && curY <= bottom && bottom <= curY + height)
			{
				return true;
			}
					
			return false;
		}
		case 23:
		{
			// Yields a 3-pixel-wide strip as tall as frame 209, placed at the top end and offset
			// sideways for slanted kinds.
			int inset = (SpriteBank.getSpriteWidth(201) >> 1) - 2;
			int anchorX;
			
			if(extra == posX)
			{
				anchorX = posX;
			}
			else if(extra < posX)
			{
				anchorX = posX + (SpriteBank.getSpriteWidth(167) >> 1) - inset;
			}
			else
			{
				anchorX = posX - (SpriteBank.getSpriteWidth(169) >> 1) + inset;
			}
			
			int minX = anchorX - 1;
			int maxX = anchorX + 1;
			int minY = posY - SpriteBank.getSpriteHeight(209);
				
			if(minX <= right && left <= maxX && minY <= bottom && top <= posY)
			{
				return true;
			}
				
			return false;
		}
		default:
			return false;
		}
	}
	
	/**
	 * Each kind tests its bounds in world coordinates against the view and then draws relative to
	 * the camera.
	 */
	public final void render(Graphics graphics, int cameraX, int cameraY)
	{
		int viewRight = cameraX + GameScreen.screenWidth;
		int viewBottom = cameraY + GameScreen.screenHeight;
		
		switch(type)
		{
		case 0:
		{
			int height = SpriteBank.getSpriteHeight(193);
			int width = SpriteBank.getSpriteWidth(193);
			int halfWidth = width >> 1;
			short baseX = posX;
			int baseY = value;
			int minX = posX - halfWidth;
			int maxX = posX + halfWidth;
			int frame;
			
			// The bottom piece uses whatever frame the tile query returns; when that is not 193 it
			// is also drawn 5 pixels lower.
			if((frame = Level.findBlockingTile(baseX - halfWidth, baseY, baseX + halfWidth, baseY + height, true)) != 193)
			{
				baseY += 5;
			}
			
			if(maxX >= cameraX && minX <= viewRight && baseY >= cameraY && baseY - height <= viewBottom)
			{
				SpriteBank.drawSpriteFrame(graphics, baseX - cameraX, baseY - cameraY, width, height, frame, 33);
			}
			
			// Stacks pieces upward from the bottom piece to posY: with posY 100, bottom 150 and
			// height 20, pieces go at 130, then 110 trimmed to 10 pixels ending at 100.
			for(int segY = baseY - height; segY > posY; segY -= height)
			{
				if(maxX >= cameraX && minX <= viewRight && segY >= cameraY && segY - height <= viewBottom)
				{
					if(segY - height < posY)
					{
						// last piece is cut to end exactly at the top
						height = segY - posY;
						segY -= height;
						SpriteBank.drawSpriteFrame(graphics, baseX - cameraX, segY - cameraY, width, height, 193, 17);
					}
					else
					{
						SpriteBank.drawSpriteFrame(graphics, baseX - cameraX, segY - cameraY, width, height, 193, 33);
					}
				}
			}
			
			break;
		}
		case 1:
		case 20:
		case 21:
		case 22:
		{
			int halfWidth = sprite.getBoundsX() >> 1;
			int minX = curX - halfWidth;
			int maxX = curX + halfWidth;
			int maxY = curY + sprite.getBoundsY();
			
			if(maxX >= cameraX && minX <= viewRight && maxY >= cameraY && curY <= viewBottom)
			{
				sprite.paint(graphics, curX - cameraX, curY - cameraY);
				
				return;
			}
		
			break;
		}
		case 3:
		{
			// Writes the door's label into the sprite, then falls through to the shared draw for 4
			// and 6.
			int labelFrame = SpriteBank.getDoorLabelFrame(doorNumber);
			sprite.setValueAt(0, 1, (byte) 0, labelFrame);
			sprite.setValueAt(0, 1, (byte) 1, -(SpriteBank.getSpriteWidth(labelFrame) >> 1));
			doorNumber++;
		}
		case 4:
		case 6:
		{
			int halfWidth = sprite.getBoundsX() >> 1;
			int minX = posX - halfWidth;
			int maxX = posX + halfWidth;
			int minY = posY - sprite.getBoundsY();
					
			if(maxX >= cameraX && minX <= viewRight && posY >= cameraY && minY <= viewBottom)
			{
				sprite.paint(graphics, posX - cameraX, posY - cameraY);
				
				return;
			}
			
			break;
		}
		case 5:
		{
			int halfWidth = sprites[2].getWidth() >> 1;
			int minX = posX - halfWidth;
			int maxX = posX + halfWidth;
			int minY = posY - sprites[2].getHeight();
					
			if(maxX >= cameraX && minX <= viewRight && posY >= cameraY && minY <= viewBottom)
			{
				if(flipped)
				{
					int level = value & 0xFF;
					int barHeight = SpriteBank.getSpriteHeight(111);
					int barWidth = SpriteBank.getSpriteWidth(111);
					int drawX = posX + halfWidth - cameraX;
					// The bar rises level fifths of its full height above posY, plus one extra
					// pixel unless full: level 3 with height 20 draws 13 pixels.
					int drawY = posY - level * barHeight / 5 - cameraY;
							
					if(level != 5)
					{
						drawY--;
					}
							
					SpriteBank.drawSpriteFrame(graphics, drawX, drawY, barWidth, posY - cameraY - drawY, 111, 20);
				}
				
				// High byte 4 paints sprites[1] as a child, the same sprite update advances for
				// this case.
				if((value >> 8) == 4)
				{
					sprite.paintWithChildren(graphics, posX - cameraX, posY - cameraY, sprites[1], null);
							
					return;
				}
					
				sprite.paint(graphics, posX - cameraX, posY - cameraY);
				
				return;
			}
			
			break;
		}
		case 9:
			if(flipped)
			{
				int halfWidth = sprite.getBoundsX() >> 1;
				int halfHeight = sprite.getBoundsY() >> 1;
				int minX = posX - halfWidth;
				int maxX = posX + halfWidth;
				int minY = posY - halfHeight;
				int maxY = posY + halfHeight;
					
				if(maxX >= cameraX && minX <= viewRight && maxY >= cameraY && minY <= viewBottom)
				{
					sprite.paint(graphics, posX - cameraX, posY - cameraY);
					
					return;
				}
			}
				
			break;
		case 23:
		{
			int endHeight = SpriteBank.getSpriteHeight(209);
			int endWidth = SpriteBank.getSpriteWidth(209);
			int stepX = 0;
			int endOffset = 0;
			int frame2;
			int frame1;
			
			if(extra == posX)
			{
				frame2 = 200;
				frame1 = 201;
			}
			else if(extra < posX)
			{
				frame2 = 166;
				frame1 = 167;
			}
			else
			{
				frame2 = 168;
				frame1 = 169;
			}
					
			int segWidth = SpriteBank.getSpriteWidth(frame1);
			int segHeight = SpriteBank.getSpriteHeight(frame1);
					
			if(extra < posX)
			{
				// Each segment shifts sideways by half its width minus 1 toward extra: a width of
				// 10 steps 4 pixels per row.
				stepX = -((segWidth >> 1) - 1);
				endOffset = -((SpriteBank.getSpriteWidth(201) >> 1) - 2);
			}
			else if(extra > posX)
			{
				stepX = (segWidth >> 1) - 1;
				endOffset = (SpriteBank.getSpriteWidth(201) >> 1) - 2;
			}
			
			int drawX = posX;
			int drawY = posY;
			
			// Segments run from posY down to value; where the tile query reports 193, the other
			// frame of the pair is used.
			while(drawY < value)
			{
				if(drawX + segWidth >= cameraX && drawX - segWidth <= viewRight && drawY + segHeight >= cameraY && drawY <= viewBottom)
				{
					if(Level.findBlockingTile(drawX, drawY, drawX + segWidth, drawY + segHeight, false) == 193)
					{
						SpriteBank.drawSpriteFrame(graphics, drawX - cameraX, drawY - cameraY, segWidth, segHeight, frame2, 17);
					}
					else
					{
						SpriteBank.drawSpriteFrame(graphics, drawX - cameraX, drawY - cameraY, segWidth, segHeight, frame1, 17);
					}
				}

				drawY += segHeight;
				drawX += stepX;
			}

			// End caps use frame 209 at the top and bottom, shifted outward by the step and inset
			// so they line up with the segments.
			int topX = posX - stepX + endOffset;
			short topY = posY;
				
			if(topX + endWidth >= cameraX && topX - endWidth <= viewRight && topY >= cameraY && topY - endHeight <= viewBottom)
			{
				SpriteBank.drawSpriteFrame(graphics, topX - cameraX, topY - cameraY, endWidth, endHeight, 209, 33);
			}
					
			int bottomX = extra + stepX - endOffset;
			short bottomY = value;
				
			if(bottomX + endWidth >= cameraX && bottomX - endWidth <= viewRight && bottomY + endHeight >= cameraY && bottomY <= viewBottom)
			{
				SpriteBank.drawSpriteFrame(graphics, bottomX - cameraX, bottomY - cameraY, endWidth, endHeight, 209, 17);
				
				return;
			}
			
			break;
		}
		case 24:
		{
			// Culls with posX and posY as the top-left corner, unlike the centred kinds above.
			int maxX = posX + sprite.getBoundsX();
			int maxY = posY + sprite.getBoundsY();
						
			if(maxX >= cameraX && posX <= viewRight && maxY >= cameraY && posY <= viewBottom)
			{
				sprite.paint(graphics, posX - cameraX, posY - cameraY);
			}
			
			break;
		}
		default:
			break;
		}
	}
}
