import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the six resource banks /0 ... /5 from the readable sources in this folder, as listed in
 * banks.txt. Run by the build: java data/BuildBanks.java SOURCE_DIR OUTPUT_DIR.
 *
 * A bank is a little-endian short frame count, an LE short offset per frame (counted from the end
 * of the tables), an LE short size per frame, then the frames back to back. A script is a label
 * count byte, an LE short code offset per label, then code; an image frame is a PNG less the 19
 * bytes every PNG under 256 pixels wide starts with, which bank 0's frame 0 holds.
 */
public class BuildBanks {
   static final Map<String, Integer> OPCODES = new HashMap<>();
   static {
      String[] table = {
         "return 13", "ifnot 3", "goto 11", "call 12", "set 16", "add 17", "sub 18", "mul 19",
         "div 20", "random 21", "setStage 22", "end 23", "showMessageBox 24", "confirmInput 25",
         "drawFrame 32", "clearScreen 33", "handleKeyInput 34", "slideBanner 40", "addMenuItem 41",
         "runMenuPanel 42", "setUnitSprite 43", "setItemInfo 44", "runInventoryScreen 45",
         "clearMenu 47", "setViewPos 56", "setTileFlag 57", "addInventoryItem 64",
         "setUnitSlot 65", "setUnitFrame 66", "setUnitAction 67", "clearUnits 68",
         "setMessage 69", "loadUnitImage 71", "setUnitPos 72", "runSystemMenu 73",
         "loadPanelAsset 74", "drawItemIcon 75", "runSelectionLoop 76", "startNewGame 77",
         "fillScreen 78", "loadOrStart 79", "moveUnit 80", "saveGame 86", "fadeOut 96",
         "fadeIn 97", "runMainGameLoop 98", "resetGameState 112", "runStage 113",
         "moveUnitTowards 114", "refreshAndWait 116", "sleepUntilResume 117", "setLevel 118",
         "scrollViewTo 119", "levelStats 120", "monsterStats 121", "itemStats 122"};
      for (String entry : table) {
         String[] pair = entry.split(" ");
         OPCODES.put(pair[0], Integer.valueOf(pair[1]));
      }
   }

   static Path source;

   public static void main(String[] args) throws IOException {
      source = Path.of(args[0]);
      Path output = Path.of(args[1]);
      Files.createDirectories(output);
      Map<Integer, TreeMap<Integer, byte[]>> banks = new TreeMap<>();
      for (int bank = 0; bank < 6; bank++) {
         banks.put(bank, new TreeMap<>());
      }
      for (List<String> line : lines("banks.txt")) {
         TreeMap<Integer, byte[]> frames = banks.get(Integer.parseInt(line.get(0)));
         int frame = Integer.parseInt(line.get(1));
         switch (line.get(2)) {
         case "head":
            frames.put(frame, Arrays.copyOf(png(1, 1, 0, 0, List.of("000000")), 19));
            break;
         case "script":
            frames.put(frame, script(line.get(3), Integer.parseInt(line.get(4))));
            break;
         case "image":
            byte[] png = png(Integer.parseInt(line.get(3)), Integer.parseInt(line.get(4)), Integer.parseInt(line.get(5)), Integer.parseInt(line.get(6)), line.subList(7, line.size()));
            frames.put(frame, Arrays.copyOfRange(png, 19, png.length));
            break;
         case "stage":
            byte[][] stage = stage(line.get(3));
            frames.put(frame, stage[0]);
            frames.put(frame + 1, stage[1]);
            frames.put(frame + 2, script(line.get(4), 3072));
            break;
         default:
            throw new IllegalArgumentException("banks.txt: unknown kind " + line.get(2));
         }
      }
      for (Map.Entry<Integer, TreeMap<Integer, byte[]>> bank : banks.entrySet()) {
         TreeMap<Integer, byte[]> frames = bank.getValue();
         int count = frames.isEmpty() ? 0 : frames.lastKey() + 1;
         ByteArrayOutputStream tables = new ByteArrayOutputStream();
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         short16(tables, count);
         ByteArrayOutputStream sizes = new ByteArrayOutputStream();
         for (int frame = 0; frame < count; frame++) {
            byte[] bytes = frames.getOrDefault(frame, new byte[0]);
            short16(tables, data.size());
            short16(sizes, bytes.length);
            data.write(bytes);
         }
         sizes.writeTo(tables);
         data.writeTo(tables);
         Files.write(output.resolve(String.valueOf(bank.getKey())), tables.toByteArray());
      }
   }

   /** The file's lines split into words, with ; comments and blank lines dropped; "..." is one word. */
   static List<List<String>> lines(String name) throws IOException {
      List<List<String>> result = new ArrayList<>();
      for (String text : Files.readAllLines(source.resolve(name), StandardCharsets.UTF_8)) {
         List<String> words = new ArrayList<>();
         int pos = 0;
         while (pos < text.length() && text.charAt(pos) != ';') {
            char c = text.charAt(pos);
            if (c == ' ' || c == '\t') {
               pos++;
            } else {
               int end = c == '"' ? text.indexOf('"', pos + 1) + 1 : pos;
               while (c != '"' && end < text.length() && " \t;".indexOf(text.charAt(end)) < 0) {
                  end++;
               }
               words.add(text.substring(pos, end));
               pos = end;
            }
         }
         if (!words.isEmpty()) {
            result.add(words);
         }
      }
      return result;
   }

   static void short16(ByteArrayOutputStream out, int value) {
      if (value > 65535) {
         throw new IllegalArgumentException("value " + value + " does not fit in a short");
      }
      out.write(value & 255);
      out.write(value >> 8 & 255);
   }

   static int number(String word) {
      return word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
   }

   /**
    * Assembles a script: "@N" starts label N, ":name" marks a jump target, any other line is an
    * opcode name and its arguments: a number (#, LE short), a ":name" target (four LE bytes), an
    * operator = < > ! (one byte) or a "string" (byte count, UTF-16LE), written in the order the
    * opcode reads them: "ifnot :target VAR OP VALUE" jumps when the condition does not hold.
    */
   static byte[] script(String name, int codeLimit) throws IOException {
      ByteArrayOutputStream code = new ByteArrayOutputStream();
      TreeMap<Integer, Integer> labels = new TreeMap<>();
      Map<String, Integer> targets = new HashMap<>();
      Map<Integer, String> fixups = new HashMap<>();
      for (List<String> line : lines(name)) {
         String head = line.get(0);
         if (head.startsWith("@")) {
            labels.put(Integer.parseInt(head.substring(1)), code.size());
            continue;
         }
         if (head.startsWith(":")) {
            targets.put(head, code.size());
            continue;
         }
         Integer opcode = OPCODES.get(head);
         if (opcode == null) {
            throw new IllegalArgumentException(name + ": unknown opcode " + head);
         }
         ByteArrayOutputStream args = new ByteArrayOutputStream();
         for (String word : line.subList(1, line.size())) {
            if (word.startsWith("\"")) {
               byte[] text = word.substring(1, word.length() - 1).getBytes(StandardCharsets.UTF_16LE);
               args.write(text.length);
               args.write(text);
            } else if (word.startsWith(":")) {
               fixups.put(code.size() + 2 + args.size(), word);
               args.write(new byte[4]);
            } else if (word.length() == 1 && "=<>!".contains(word)) {
               args.write(word.charAt(0));
            } else {
               args.write('#');
               short16(args, number(word) & 65535);
            }
         }
         if (args.size() > 255) {
            throw new IllegalArgumentException(name + ": arguments too long: " + line);
         }
         code.write(opcode);
         code.write(args.size());
         args.writeTo(code);
      }
      byte[] bytes = code.toByteArray();
      for (Map.Entry<Integer, String> fixup : fixups.entrySet()) {
         Integer target = targets.get(fixup.getValue());
         if (target == null) {
            throw new IllegalArgumentException(name + ": no target " + fixup.getValue());
         }
         for (int i = 0; i < 4; i++) {
            bytes[fixup.getKey() + i] = (byte) (target >> 8 * i);
         }
      }
      int count = labels.isEmpty() ? 0 : labels.lastKey() + 1;
      if (bytes.length > codeLimit || count > 64) {
         throw new IllegalArgumentException(name + ": " + bytes.length + " code bytes, " + count + " labels");
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(count);
      for (int label = 0; label < count; label++) {
         short16(out, labels.getOrDefault(label, 65535));
      }
      out.write(bytes);
      return out.toByteArray();
   }

   /** A placeholder PNG: cells of cellW x cellH (0 for the whole image), each a flat colour from the list in turn. */
   static byte[] png(int width, int height, int cellW, int cellH, List<String> colours) throws IOException {
      if (width >= 256) {
         throw new IllegalArgumentException("images must be under 256 pixels wide");
      }
      cellW = cellW == 0 ? width : cellW;
      cellH = cellH == 0 ? height : cellH;
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = image.createGraphics();
      int cell = 0;
      for (int y = 0; y < height; y += cellH) {
         for (int x = 0; x < width; x += cellW) {
            graphics.setColor(new Color(Integer.parseInt(colours.get(cell++ % colours.size()), 16)));
            graphics.fillRect(x, y, cellW, cellH);
         }
      }
      graphics.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   /**
    * A map: "tile C BASE OVERLAY FLAGS" lines give each map character its base tile, overlay tile
    * and flags; the other lines are the map's rows. Gives the two frames that loadStage reads
    * before the script: width, height, base and overlay planes; then width, height and flags.
    */
   static byte[][] stage(String name) throws IOException {
      Map<Character, int[]> legend = new HashMap<>();
      List<String> rows = new ArrayList<>();
      for (List<String> line : lines(name)) {
         if (line.get(0).equals("tile")) {
            legend.put(line.get(1).charAt(0), new int[] {number(line.get(2)), number(line.get(3)), number(line.get(4))});
         } else {
            rows.add(line.get(0));
         }
      }
      int width = rows.get(0).length();
      int height = rows.size();
      ByteArrayOutputStream planes = new ByteArrayOutputStream();
      ByteArrayOutputStream flags = new ByteArrayOutputStream();
      short16(planes, width);
      short16(planes, height);
      short16(flags, width);
      short16(flags, height);
      for (int layer = 0; layer < 3; layer++) {
         for (String row : rows) {
            for (char c : row.toCharArray()) {
               (layer == 2 ? flags : planes).write(legend.get(c)[layer]);
            }
         }
      }
      return new byte[][] {planes.toByteArray(), flags.toByteArray()};
   }
}
