/**
 * Interprets a bytecode script. load splits a data block into a label table and a code buffer, and
 * run executes from a chosen label. Each opcode reads its arguments through the readString,
 * readShort, readInt and readByte helpers, which move a separate read position. Instructions act
 * on the GameScreen reached through BJGame.screen and on its static arrays such as gameVars. A run
 * ends when execution passes the end of the code, returns with an empty call stack, or hits a
 * halting opcode whose value becomes the result.
 */
public class ScriptRunner {
   /**
    * Offset of the next instruction in code. It is moved past each instruction's arguments before
    * those arguments are decoded.
    */
   private int pc = 0;
   private int codeLength = 0;
   /**
    * Where the argument readers take their next byte. It is set to the start of each instruction's
    * arguments and moves independently of pc.
    */
   private int readPos = 0;
   /**
    * Return offsets pushed by opcode 12 and popped by opcodes 2 and 13, sixteen slots deep.
    * stackPointer counts the slots in use.
    */
   private int[] callStack = new int[16];
   private int stackPointer = 0;
   private int labelCount = 0;
   /**
    * Code offsets indexed by label number. run uses them for its entry point and opcode 12 uses
    * them for calls.
    */
   private short[] labelOffsets = new short[64];
   private byte[] code;
   private int scriptId;

   /**
    * Allocates a code buffer of size bytes. load copies each code section into it, so size must
    * cover the largest section.
    */
   public ScriptRunner(int id, int size) {
      this.scriptId = id;
      this.code = new byte[size];

      for(int index = 0; index < size; ++index) {
         this.code[index] = 0;
      }

   }

   /**
    * Clears only the positions and the stack depth. Label entries and code bytes stay until the
    * next load overwrites them.
    */
   public void reset() {
      this.pc = 0;
      this.codeLength = 0;
      this.stackPointer = 0;
   }

   /**
    * Block layout is one label-count byte, then one little-endian 16-bit offset per label, then
    * the code.
    */
   public void load(byte[] data, int offset, int length) {
      this.labelCount = data[offset] & 255;
      ++offset;

      int index;
      for(index = 0; index < this.labelCount; ++index) {
         this.labelOffsets[index] = (short)BJGame.bytesToShort(data[offset + index * 2], data[offset + index * 2 + 1]);
      }

      offset += this.labelCount * 2;
      // length includes the header. With 2 labels the header is 1 + 2*2 = 5 bytes, so a 105-byte
      // block leaves 100 code bytes. Label offsets are counted from the start of the code, not
      // from the block.
      length -= 1 + this.labelCount * 2;
      System.arraycopy(data, offset, this.code, 0, length);
      this.codeLength = length;
   }

   // Each instruction is an opcode byte, an argument length byte, then the arguments.
   public int run(int entry) {
      // entry is a label index. The result is -2 for an index at or beyond labelCount or a
      // negative stored offset; otherwise it is 0 unless a halting opcode sets it.
      long timerStart = 0L;
      int result = 0;
      boolean done = false;
      if (entry >= this.labelCount) {
         return -2;
      } else {
         // Offsets are stored as signed shorts, so a stored 0xFFFF reads as -1 and is rejected, as
         // is any value above 32767.
         this.pc = this.labelOffsets[entry];
         if (this.pc < 0) {
            return -2;
         } else {
            // Each run starts with an empty call stack, so a return at top level ends the run
            // rather than jumping into an earlier run.
            this.stackPointer = 0;

            while(!done) {
               // Example: bytes 16, 6, '#', 3, 0, '#', 5, 0 give opcode 16 with 6 argument bytes.
               // readPos lands on the first '#', pc lands on the next opcode, and the handler sets
               // gameVars[3] to 5.
               int opcode = this.code[this.pc++] & 255;
               int argLength = this.code[this.pc] & 255;
               ++this.pc;
               this.readPos = this.pc;
               this.pc += argLength;
               int target;
               byte operator;
               short arg0;
               short arg1;
               short arg2;
               short arg3;
               short arg4;
               short arg5;
               StringBuffer text;
               StringBuffer text2;
               // An opcode with no case is skipped, because pc already points past its arguments.
               switch(opcode) {
               // Opcodes 0 and 1 read one argument and discard it.
               case 0:
                  this.readString();
                  break;
               case 1:
                  this.readShort();
                  break;
               case 2:
                  // Opcodes 2 and 13 both return. They pop the caller's resume offset, or halt the
                  // run when no call is pending.
                  if (this.stackPointer > 0) {
                     --this.stackPointer;
                     this.pc = this.callStack[this.stackPointer];
                  } else {
                     done = true;
                  }
                  break;
               case 3:
                  // Order is target, variable index, operator, value. The jump is taken only for
                  // an index in 0..255 when compareVar is nonzero.
                  target = this.readInt();
                  arg0 = this.readShort();
                  operator = this.readByte();
                  arg1 = this.readShort();
                  if (arg0 >= 0 && arg0 < 256 && BJGame.screen.compareVar(arg0, operator, arg1) != 0) {
                     this.pc = target;
                  }
                  break;
               case 6:
                  // Same conditional jump as opcode 3. Targets here and in opcode 11 are absolute
                  // code offsets, not label numbers.
                  target = this.readInt();
                  arg0 = this.readShort();
                  operator = this.readByte();
                  arg1 = this.readShort();
                  if (arg0 >= 0 && arg0 < 256 && BJGame.screen.compareVar(arg0, operator, arg1) != 0) {
                     this.pc = target;
                  }
                  break;
               case 11:
                  this.pc = this.readInt();
                  break;
               case 12:
                  arg0 = this.readShort();
                  // pc already points at the next instruction, so the matching return resumes just
                  // after this call.
                  this.callStack[this.stackPointer] = this.pc;
                  ++this.stackPointer;

                  this.pc = this.labelOffsets[arg0];
                  break;
               case 13:
                  if (this.stackPointer > 0) {
                     --this.stackPointer;
                     this.pc = this.callStack[this.stackPointer];
                  } else {
                     done = true;
                  }
                  break;
               case 16:
                  // Opcodes 16 to 20 update gameVars[index] with a constant, in order: set, add,
                  // subtract, multiply, divide.
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  GameScreen.gameVars[arg0] = arg1;
                  break;
               case 17:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  GameScreen.gameVars[arg0] += arg1;
                  break;
               case 18:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  GameScreen.gameVars[arg0] -= arg1;
                  // Subtraction floors at zero, so 3 minus 5 leaves 0 rather than -2.
                  if (GameScreen.gameVars[arg0] < 0) {
                     GameScreen.gameVars[arg0] = 0;
                  }
                  break;
               case 19:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  GameScreen.gameVars[arg0] *= arg1;
                  break;
               case 20:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  // Integer division truncates, so 7 / 2 stores 3. A divisor of 0 throws
                  // ArithmeticException.
                  GameScreen.gameVars[arg0] /= arg1;
                  break;
               case 21:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  GameScreen.gameVars[arg0] = GameScreen.randomByte(arg1);
                  break;
               case 22:
                  // Stores the new stage, then halts the run with result 5.
                  GameScreen.stage = (byte)this.readShort();
                  result = 5;
                  done = true;
                  break;
               case 23:
                  // Halts the run with the literal argument as its result.
                  result = this.readShort();
                  done = true;
                  break;
               case 24:
                  arg0 = this.readShort();
                  text = this.readString();
                  // A rejected string turns the rest of the instruction into a no-op. Decoding
                  // stays in step because pc was advanced before the switch.
                  if (text == null) {
                     break;
                  }

                  BJGame.screen.showMessageBox(arg0, text.toString());
                  break;
               case 25:
                  BJGame.screen.confirmInput();
                  break;
               case 32:
                  BJGame.screen.drawFrame();
                  break;
               case 33:
                  BJGame.screen.clearScreen();
                  break;
               case 34:
                  BJGame.screen.handleKeyInput();
                  break;
               case 40:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  arg2 = this.readShort();
                  arg3 = this.readShort();
                  BJGame.screen.slideBanner(arg0, arg1, arg2, arg3);
                  break;
               case 41:
                  arg0 = this.readShort();
                  text = this.readString();
                  if (text == null) {
                     break;
                  }

                  text2 = this.readString();
                  if (text2 == null) {
                     break;
                  }

                  BJGame.screen.addMenuItem(arg0, text.toString(), text2.toString());
                  break;
               case 42:
                  arg0 = this.readShort();
                  text = this.readString();
                  if (text == null) {
                     break;
                  }

                  BJGame.screen.runMenuPanel(arg0, text.toString());
                  break;
               case 43:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  BJGame.screen.setUnitSprite(arg0, arg1);
                  break;
               case 44:
                  arg0 = this.readShort();
                  text = this.readString();
                  if (text == null) {
                     break;
                  }

                  text2 = this.readString();
                  if (text2 == null) {
                     break;
                  }

                  BJGame.screen.setItemInfo(arg0, text.toString(), text2.toString());
                  break;
               case 45:
                  arg0 = this.readShort();
                  text = this.readString();
                  if (text == null) {
                     break;
                  }

                  BJGame.screen.runInventoryScreen(arg0, text.toString(), 0);
                  break;
               case 47:
                  arg0 = this.readShort();
                  BJGame.screen.clearMenu(arg0);
                  break;
               case 54:
                  arg0 = this.readShort();
                  BJGame.screen.onTick(arg0);
                  break;
               case 56:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  BJGame.screen.setViewPos(arg0, arg1);
                  break;
               case 57:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  arg2 = this.readShort();
                  BJGame.screen.setTileFlag(arg0, arg1, arg2);
                  break;
               case 64:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  BJGame.screen.addInventoryItem(arg0, arg1);
                  break;
               case 65:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  arg2 = this.readShort();
                  arg3 = this.readShort();
                  arg4 = this.readShort();
                  BJGame.screen.setUnitSlot(arg0, arg1, arg2, arg3, arg4);
                  break;
               case 66:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  BJGame.screen.setUnitFrame(arg0, arg1);
                  break;
               case 67:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  BJGame.screen.setUnitAction(arg0, arg1);
                  break;
               case 68:
                  arg0 = this.readShort();
                  BJGame.screen.clearUnits(arg0);
                  break;
               case 69:
                  arg0 = this.readShort();
                  text = this.readString();
                  if (text == null) {
                     break;
                  }

                  GameScreen.messages[arg0] = text.toString();
                  break;
               case 70:
                  arg0 = this.readShort();
                  // Argument 0 starts the timer; any other index receives the milliseconds elapsed
                  // since that start. timerStart is local to this call and begins at 0 in every
                  // run.
                  if (arg0 == 0) {
                     timerStart = System.currentTimeMillis();
                  } else {
                     long now = System.currentTimeMillis();
                     GameScreen.gameVars[arg0] = (int)(now - timerStart);
                  }
                  break;
               case 71:
                  arg0 = this.readShort();
                  BJGame.screen.loadUnitImage(arg0);
                  break;
               case 72:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  arg2 = this.readShort();
                  BJGame.screen.setUnitPos(arg0, arg1, arg2);
                  break;
               case 73:
                  // Halts with whatever runSystemMenu returns as the result.
                  result = BJGame.screen.runSystemMenu();
                  done = true;
                  break;
               case 74:
                  arg0 = this.readShort();
                  BJGame.screen.loadPanelAsset(arg0);
                  break;
               case 75:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  arg2 = this.readShort();
                  BJGame.screen.drawItemIcon(arg0, arg1, arg2);
                  break;
               case 76:
                  arg0 = this.readShort();
                  BJGame.screen.runSelectionLoop(arg0);
                  break;
               case 77:
                  BJGame.screen.startNewGame();
                  break;
               case 78:
                  arg0 = this.readShort();
                  BJGame.screen.fillScreen(arg0);
                  break;
               case 79:
                  BJGame.screen.loadOrStart();
                  break;
               case 80:
                  arg0 = this.readShort();
                  BJGame.screen.moveUnit(arg0);
                  break;
               case 81:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  BJGame.screen.onEvent(arg0, arg1);
                  break;
               case 82:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  text = this.readString();
                  if (text == null) {
                     break;
                  }

                  BJGame.screen.onTextEvent(arg0, arg1, text.toString());
                  break;
               // Opcodes 83 to 85 consume their arguments with no other effect.
               case 83:
                  this.readShort();
                  this.readShort();
                  this.readShort();
                  break;
               case 84:
                  this.readShort();
                  break;
               case 85:
                  this.readShort();
                  break;
               case 86:
                  BJGame.screen.saveGame();
                  break;
               case 96:
                  arg0 = this.readShort();
                  BJGame.screen.fadeOut(arg0);
                  break;
               case 97:
                  arg0 = this.readShort();
                  BJGame.screen.fadeIn(arg0);
                  break;
               case 98:
                  BJGame.screen.runMainGameLoop();
                  break;
               case 112:
                  // Resets game state first and then loads panel asset 1, in that order.
                  BJGame.screen.resetGameState();
                  BJGame.screen.loadPanelAsset(1);
                  break;
               case 113:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  BJGame.screen.runStage(arg0, arg1);
                  break;
               case 114:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  arg2 = this.readShort();
                  BJGame.screen.moveUnitTowards(arg0, arg1, arg2);
                  break;
               case 115:
                  arg0 = this.readShort();
                  BJGame.screen.onSelect(arg0);
                  break;
               case 116:
                  arg0 = this.readShort();
                  BJGame.screen.refreshAndWait(arg0);
                  break;
               case 117:
                  arg0 = this.readShort();
                  BJGame.screen.sleepUntilResume(arg0);
                  break;
               case 118:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  BJGame.screen.setLevel(arg0, arg1);
                  break;
               case 119:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  BJGame.screen.scrollViewTo(arg0, arg1);
                  break;
               case 120:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  arg2 = this.readShort();
                  arg3 = this.readShort();
                  arg4 = this.readShort();
                  arg5 = this.readShort();
                  // Each row takes five values, from the second argument through the sixth.
                  GameScreen.levelStats[arg0][0] = arg1;
                  GameScreen.levelStats[arg0][1] = arg2;
                  GameScreen.levelStats[arg0][2] = arg3;
                  GameScreen.levelStats[arg0][3] = arg4;
                  GameScreen.levelStats[arg0][4] = arg5;
                  break;
               case 121:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  arg2 = this.readShort();
                  arg3 = this.readShort();
                  arg4 = this.readShort();
                  arg5 = this.readShort();
                  GameScreen.monsterStats[arg0][0] = arg1;
                  GameScreen.monsterStats[arg0][1] = arg2;
                  GameScreen.monsterStats[arg0][2] = arg3;
                  GameScreen.monsterStats[arg0][3] = arg4;
                  GameScreen.monsterStats[arg0][4] = arg5;
                  break;
               case 122:
                  arg0 = this.readShort();
                  arg1 = this.readShort();
                  arg2 = this.readShort();
                  arg3 = this.readShort();
                  // The three stats are stored before the strings are read, so they are kept even
                  // when a string is rejected and setItemInfo is skipped.
                  GameScreen.itemStats[arg0][0] = arg1;
                  GameScreen.itemStats[arg0][1] = arg2;
                  GameScreen.itemStats[arg0][2] = arg3;
                  text = this.readString();
                  if (text == null) {
                     break;
                  }

                  text2 = this.readString();
                  if (text2 == null) {
                     break;
                  }

                  BJGame.screen.setItemInfo(arg0, text.toString(), text2.toString());
               }

               // Running past the end of the code halts the run with the current result.
               if (this.pc >= this.codeLength) {
                  done = true;
               }
            }

            return result;
         }
      }
   }

   // Reads a length-prefixed string of little-endian UTF-16 characters; returns null if the length exceeds 250.
   public StringBuffer readString() {
      StringBuffer buffer = new StringBuffer();
      // The first byte is a byte count, with two bytes per character, low byte first. Count 4
      // followed by 0x41 0x00 0x42 0x00 gives "AB", and readPos ends just past the string.
      int length = this.code[this.readPos] & 255;
      if (length > 250) {
         return null;
      } else {
         ++this.readPos;

         for(int index = 0; index < length; index += 2) {
            buffer.append((char)(this.code[this.readPos + index] & 255 | (this.code[this.readPos + index + 1] & 255) << 8));
         }

         this.readPos += length;
         return buffer;
      }
   }

   // An argument is either '#' followed by a little-endian value, or an '@'/'!' token, which yields 0.
   public short readShort() {
      byte[] token = new byte[256];
      int start = this.readPos;
      short value = 0;
      // Marker 35 ('#') carries a value. Markers 64 ('@') and 33 ('!') open a token that is
      // skipped and yields 0.
      int marker = this.code[start] & 255;
      if (marker == 64 || marker == 33) {
         token[0] = this.code[start];
         short tokenLength = 1;

         // The scan stops at the next '@' or '!' or after 255 bytes. For "@ab@" it ends with
         // tokenLength 3 and moves readPos 4 bytes past all four.
         for(int index = start + 1; index < start + 256; ++tokenLength) {
            token[tokenLength] = this.code[index];
            if (token[tokenLength] == 64 || token[tokenLength] == 33) {
               break;
            }

            ++index;
         }

         // tokenLength excludes the closing marker, so one more byte passes over it and the next
         // read starts after it.
         token[tokenLength] = 0;
         this.readPos += tokenLength + 1;
      } else if (marker == 35) {
         // Little-endian value: bytes 35, 0x2C, 0x01 give 0x2C + 256 * 1 = 300. Bytes 0xFF 0xFF
         // give -1 after the short cast.
         value = (short)((this.code[start + 1] & 255) + 256 * (this.code[start + 2] & 255));
         this.readPos += 3;
      }

      // Any other first byte returns 0 without moving readPos, so the next read sees the same
      // byte.
      return value;
   }

   public int readInt() {
      // Little-endian 32-bit value. A top byte of 0x80 or more wraps the sum to a negative int.
      int byte0 = this.code[this.readPos] & 255;
      int byte1 = (this.code[this.readPos + 1] & 255) * 256;
      int byte2 = (this.code[this.readPos + 2] & 255) * 65536;
      int byte3 = (this.code[this.readPos + 3] & 255) * 16777216;
      int value = byte0 + byte1 + byte2 + byte3;
      this.readPos += 4;
      return value;
   }

   public byte readByte() {
      // Returns the raw signed byte. Opcodes 3 and 6 pass it to compareVar as the comparison
      // operator.
      byte value = this.code[this.readPos];
      ++this.readPos;
      return value;
   }

   public int execute(byte[] data, int offset, int length, int entry) {
      // reset clears the positions and call stack before load refills the labels and code.
      this.reset();
      this.load(data, offset, length);
      return this.run(entry);
   }

   public int start() {
      // Runs label 0 on the code currently loaded, after GameScreen.loadStage.
      BJGame.screen.loadStage();
      return this.run(0);
   }
}
