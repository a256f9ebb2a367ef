package com.mellato.core;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.view.KeyEvent;

import com.mellato.GameMain;
import com.mellato.IncaJewels;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * @brief Контроллер. Обеспечивает загрузку и обработку ресурсов, обработку клавиш, отрисовку строк и т.п.
 */
public class Core {
	/**
	 * @brief Коды платформенных клавиш
	 */
	public int PLATFORM_KEY_LEFT_SOFT_KEY;							// Значение для левой программируемой клавиши (определяется платформой)
	public int PLATFORM_KEY_RIGHT_SOFT_KEY;							// Значение для правой программируемой клавиши (определяется платформой)
	public int PLATFORM_KEY_LEFT_SOFT_KEY_ALT;						// Значение для левой программируемой клавиши (определяется платформой) (альтернативный вариант)
	public int PLATFORM_KEY_RIGHT_SOFT_KEY_ALT;						// Значение для правой программируемой клавиши (определяется платформой) (альтернативный вариант)
	/**
	 * @brief Коды игровых клавиш
	 */
	public static final int GAME_KEY_UP = 1 << 0;							// Код для верхней стрелки
	/**
	 * Game keys are distinct single bits so that the keys of one frame combine in one int mask.
	 * Any new key must take an unused bit; the << 0 changes nothing.
	 */
	public static final int GAME_KEY_DOWN = 2 << 0;							// Код для нижней стрелки
	public static final int GAME_KEY_LEFT = 4 << 0;							// Код для левой стрелки
	public static final int GAME_KEY_RIGHT = 8 << 0;						// Код для правой стрелки
	public static final int GAME_NUM_0 = 16 << 0;							// Код для клавиши 0
	public static final int GAME_NUM_1 = 32 << 0;							// Код для клавиши 1
	public static final int GAME_NUM_2 = 64 << 0;							// Код для клавиши 2
	public static final int GAME_NUM_3 = 128 << 0;							// Код для клавиши 3
	public static final int GAME_NUM_4 = 256 << 0;							// Код для клавиши 4
	public static final int GAME_NUM_5 = 512 << 0;							// Код для клавиши 5
	public static final int GAME_NUM_6 = 1024 << 0;							// Код для клавиши 6
	public static final int GAME_NUM_7 = 2048 << 0;							// Код для клавиши 7
	public static final int GAME_NUM_8 = 4096 << 0;							// Код для клавиши 8
	public static final int GAME_NUM_9 = 8192 << 0;							// Код для клавиши 9
	public static final int GAME_KEY_STAR = 16384 << 0;						// Код для клавиши *
	public static final int GAME_KEY_POUND = 32768 << 0;					// Код для клавиши #
	public static final int GAME_KEY_FIRE = 65536 << 0;						// Код для клавиши FIRE
	public static final int GAME_KEY_LEFT_SOFT = 131072 << 0;				// Код для левой программируемой клавиши
	public static final int GAME_KEY_RIGHT_SOFT = 262144 << 0;				// Код для правой программируемой клавиши
	
	// ПРИМЕЧАНИЕ:
	//
	// Соответствие платформенных кодов клавиш игровым задается в методе Core->getKey()
	
	/**
	 * @brief Коды игровых клавиш пользовательских эмуляторов платформ
	 */
	public static final int USER_KEY_CODE_UP = 0;
	public static final int USER_KEY_CODE_DOWN = 1;
	public static final int USER_KEY_CODE_LEFT = 2;
	public static final int USER_KEY_CODE_RIGHT = 3;
	public static final int USER_KEY_CODE_FIRE = 4;
	public int PLATFORM_KEY_UP_KEY;											// Значение для верхней стрелки (определяется платформой)
	public int PLATFORM_KEY_DOWN_KEY;										// Значение для нижней стрелки (определяется платформой)
	public int PLATFORM_KEY_LEFT_KEY;										// Значение для левой стрелки (определяется платформой)
	public int PLATFORM_KEY_RIGHT_KEY;										// Значение для правой стрелки (определяется платформой)
	public int PLATFORM_KEY_FIRE_KEY;										// Значение для клавиши FIRE (определяется платформой)
	/**
	 * Bits collect here between calcKey calls; calcKey clears pressedKeyCode each time.
	 */
	public int pressedKeyCode;												// Хранит коды клавиш, нажатых с прошлого кадра
	public int tempKeyStore;												// Вспомогательная переменная
	public int releaseKeyCode;												// Хранит коды отпущенных клавиш
	public int keyCode;														// Хранит код всех нажатых сейчас клавиш
	public int holdKeyStore, holdKeyCode;									// Коды удерживаемой клавиши для режима delayRepeatMode
	public boolean delayRepeatMode;											// Режим автоповтора удерживаемой клавиши
	public int holdKeyCounter;												// Счетчик для удержания клавиш
	public int keyCodeCopy;													// Копия кода нажатых клавиш для доступа извне
    public int pressedKey;													// Код нажатой клавиши
	public static final int FLAG_DRAW_STRING_NORMAL = 0;					///< Рисование строки простым образом (без учёта выравнивания)
	public static final int FLAG_DRAW_STRING_X_CENTERING = 1;				///< Рисование строки по центру                               (по горизонтали с учетом выравнивания)
	public static final int FLAG_DRAW_STRING_Y_CENTERING = 2;				///< Рисование строки по центру                               (по вертикали с учетом выравнивания)
	public static final int FLAG_DRAW_STRING_X_LEFT = 4;					///< Рисование строки со сдвигом влево на всю её ширину       (по горизонтали с учетом выравнивания)
	public static final int INTER_SYMBOL_GAP = 0;							///< Расстояние между символами шрифта (минимально)
	public Random refRandom;												///< Ссылка на рандомайзер
	private int[] CRC_Table;                                                ///< Табличка для расчета CRC
	/**
	 * NMAX is the longest byte run after which the Adler sums still fit in 32 bits before
	 * reduction; BASE is the largest prime below 65536.
	 */
	private static final int NMAX = 5552;                                   ///<Нужно для расчета Adler32
    private static final int BASE = 65521;                                  ///<Нужно для расчета Adler32
    public static final int GET_MAX_STRING_WIDTH = -1; 						///<значение startOffset функции getStringWidth для получения ширины самой длинной строки
    /**
     * @brief Флаг для прорисовки с учетом смещений
     * 1-ый бит
     */
    private static final int DRAW_WITH_OFFSETS = 1;
    private static final int RESERVED_1 = 2;
    private static final int RESERVED_2 = 4;
    private static final int RESERVED_3 = 8;
    /**
     * @brief Флаг для отрисовки только дочернего спрайта
     * 5-ый бит
     */
    private static final int DRAW_CHAIN_SPRITE_ONLY = 16;
    /**
     * @brief Флаг для отрисовки дочернего спрайта
     * 6-ой бит
     */
    private static final int DRAW_CHAINED_SPRITE = 32;
    /**
     * @brief Флаг для отрисовки дочернего спрайта (с учетом смещений)
     * 7-ой бит
     */
    private static final int CHAINED_SPRITE_DRAW_WITH_OFFSETS = 64;
    /**
     * @brief Флаг для отрисовки дочернего спрайта по ID фрейма
     * 8-ой бит
     */
    private static final int CHAINED_SPRITE_DRAW_FRAME_ID = 128;
    private static final int SIMPLE_FRAME_FLAG = 0x0FFFFF80;
    /**
     * @brief Типы ресурсов
     */
    public static final int RES_TYPE_PNG_IMAGE = 1;
    public static final int RES_TYPE_ARRAY = 2;
    public static final int RES_TYPE_MIDI_SOUND = 3;
    public static final int RES_TYPE_TEXT_DATA = 4;
    public static final int RES_TYPE_SINGLE_MEDIA_FILE = 10;
    public static final int RES_TYPE_SOUND_POOL_SFX = 11;
    /**
     * @brief Байты, указывающие начало PNG данных
     */
    public static final byte[] PNG_START_SIGNATURE = {(byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10};
    /**
     * @brief Байты, указывающие на конец PNG данных
     */
    public static final byte[] PNG_END_SIGNATURE = {   0,    0,    0,    0,   73,   69,   78,   68,  (byte)174, 66, (byte)96, (byte)130};
    /**
     * @brief Байты, указывающие на начало ихдр данных
     */
    public static final byte[] IHDR_CHUNK_SIGNATURE = {73, 72, 68, 82};
    /**
     * @brief Байты, указывающие на начало плтэ данных
     */
    public static final byte[] PLTE_CHUNK_SIGNATURE = {80, 76, 84, 69};
    /**
     * @brief Байты, указывающие на начало идат данных
     */
    public static final byte[] IDAT_CHUNK_SIGNATURE = {73, 68, 65, 84};
    /**
     * @brief Байты, указывающие на начало трнс данных
     */
    public static final byte[] TRNS_CHUNK_SIGNATURE = {116, 82, 78, 83};
    /**
     * @brief Окончание содержимого ихдр заголовка
     */
    public static final byte[] IHDR_CONTENT = {3, 0, 0, 0};
    /**
     * @brief Поток данных (для загрузки файла с ресурсами)
     */
    private DataInputStream dis;
    /**
     * @brief Массив с информацией о структуре файла ресурсов, используется для загрузки
     */
    private int[][] fileInfo;
    /**
     * @brief Счетчик блоков ресурсов
     */
    public int counter;
    /**
     * @brief Счетчик для байтовых данных
     */
    public int arrIndex;
    /**
     * @brief Счетчик для слоев рисования карты
     */
    public int mapLayerIndex;
    /**
     * @brief Общее количество блоков ресурсов
     */
    public int fileCount;
    // Данные анимации, заполняемые в makeAnimSequence
    private int loopFrame;
    /**
     * These fields and loopFrame are overwritten by every makeAnimSequence call and read by
     * Sprite.init right after it. The two calls must stay paired, with no other sprite loaded in
     * between.
     */
    private int[][] offsetData;
    private Sprite[] chainSpriteRefData;
    /**
     * @brief ссылка на GameMain
     */
    private GameMain gameMainRef;
    /**
     * @brief ссылка на себя
     */
    private static Core coreInstanceRef;
    /**
     * @brief счетчик хода загрузки
     */
    public int progressPiece;
    private String resfilePathName;
    
    /**
     * @param filePathName путь к файлу с ресурсами
     * @param resType тип ресурса (при обычной загрузке = 0)
     */
    public void initLoadResources(String filePathName, int resType)
    {
        resfilePathName = filePathName;
        counter = 0;
        mapLayerIndex = 0;
        System.gc();
        try
        {
    		AssetManager am = IncaJewels.getInstance().getAssets();
            // A non-zero resType describes one asset opened by file descriptor: no index is read
            // and no stream is opened.
            if(resType != 0)
            {
            	fileCount = 1;
                fileInfo = new int[fileCount][2];
                fileInfo[0][0] = resType;
                fileInfo[0][1] = 0;
                
                AFD = am.openFd(filePathName);
            }
            else
            {                
                InputStream is = am.open(filePathName);
                if(is == null) throw new IOException();
                dis = new DataInputStream(is);
                // The header int is the byte size of the index. Each entry is a type byte plus a
                // four-byte length, so 40 means 8 entries.
                fileCount = dis.readInt() / 5;
                fileInfo = new int[fileCount][2];
                for(int i = 0; i < fileCount; i++)
                {
                    fileInfo[i][0] = dis.readByte();            // Тип данных
                    fileInfo[i][1] = dis.readInt();             // Длина файла для загрузки
                }
            }
        }
        catch (Exception e) {
            // No index is left from the previous file for loadResources to follow.
            fileInfo = null;
        }
    }
    
    private AssetFileDescriptor AFD;
    
    public boolean loadResources()
    {
        try
        {
            // One block is handled per call. Types without a case read no bytes and are only
            // counted.
            switch(fileInfo[counter][0])
            {
                case RES_TYPE_PNG_IMAGE: // Картинка
                {
                    offsetData = null;
                    chainSpriteRefData = null;
                    // Slot 0 holds the normal image and slot 1 the mirrored one. The array is
                    // passed to the sprites while still empty and is filled only after the image
                    // data below is decoded.
                    TrantorImage[] images = new TrantorImage[2];
                    // The short after the block type counts the header bytes. Removing it and its
                    // own two bytes leaves the image payload: a 1000-byte block with a 30-byte
                    // header gives 968.
                    int contentLength = fileInfo[counter][1] - (2 + dis.readShort());  
                    int spriteType = dis.readUnsignedByte();                          
                    int mappingId = dis.readUnsignedByte();
                    int pngWidth = dis.readShort();
                    int pngHeight = dis.readShort();                  
                    boolean preprocessuemAlphaValues = false;   // Нужно ли обрабатывать альфа-канал
                    int alphaPattern = 255;                     // Значение альфы
                    int[] concernedSprites = null;
                    int type, bitDepth, transColorsQ, frames, intMappingId;
                    int phaseQ;
                    int aLLSprWidth, aLLSprHeight;
                    Sprite temp;
                    int[] animSequence;
                    int controlFlags;
                    boolean isBidirectional;
                    int[][] framesInfo;
                    if(spriteType == 0) // Один спрайт, кадры расположены сеткой
                    { 
                        frames = dis.readUnsignedByte();            // Количество кадров по горизонтали
                        int framesY = dis.readUnsignedByte();       // Количество кадров по вертикали
                        type = dis.readUnsignedByte();              // Флаги PNG
                        bitDepth = dis.readUnsignedByte();          // Глубина цвета
                        transColorsQ = dis.readShort();             // Длина блоков палитры в файле
                        controlFlags = dis.readUnsignedByte();      // Флаги управления спрайтом
                        // Bit 64 asks for a generated mirror. Bit 2 marks a symmetric image whose
                        // mirror reuses the original.
                        if((type & 64) == 64 || (type & 2) == 2)    // Определим, двусторонний спрайт или нет.
                            isBidirectional = true;
                        else
                            isBidirectional = false;
                        // A bidirectional grid uses only the first row of cells as phases;
                        // otherwise every cell is a phase, taken row by row.
                        if (isBidirectional) phaseQ = frames;
                        else phaseQ = frames * framesY;                      // Все фазы
                        // Integer division: a 256x64 image with 8x2 cells gives 32x32 frames, and
                        // any leftover pixels are ignored.
                        aLLSprWidth = pngWidth / frames;                // Ширина кадра
                        aLLSprHeight = pngHeight / framesY;             // Высота кадра
                        framesInfo = new int[phaseQ][8];                // Данные для отрисовки по фазам
                        for(int k = 0; k < phaseQ; k++)
                        {
                            framesInfo[k][0] = (k % frames) * aLLSprWidth;
                            // Column 1 is the X of the same cell in the mirrored image, where
                            // cells appear in reverse order: with 8 cells of 32 px, cell 0 maps to
                            // 224.
                            framesInfo[k][1] = (frames - 1 - k) * aLLSprWidth;
                            framesInfo[k][2] = (k / frames) * aLLSprHeight;
                            framesInfo[k][3] = 0;
                            framesInfo[k][4] = 0;
                            framesInfo[k][5] = 0;
                            framesInfo[k][6] = aLLSprWidth;
                            framesInfo[k][7] = aLLSprHeight;
                        }
                        // The sprite is stored before makeAnimSequence so that the array slot and
                        // the parentSprite argument are the same object.
                        gameMainRef.mainSprites[mappingId] = new Sprite(images, aLLSprWidth, aLLSprHeight);
                        animSequence = makeAnimSequence(controlFlags, phaseQ, gameMainRef.mainSprites, mappingId, gameMainRef.mainSprites[mappingId]);
                        // The alpha byte follows the animation data in the stream, so
                        // makeAnimSequence must be called first.
                        if((controlFlags & 4) == 4)
                        {
                            // Если установлен бит 4 в управляющих флагах спрайта, значит нужно обработать альфу
                            preprocessuemAlphaValues = true;
                            alphaPattern = dis.readUnsignedByte();
                            concernedSprites = new int[1];
                            concernedSprites[0] = mappingId;
                        }
                        // init consumes the loopFrame, chainSpriteRefData and offsetData left by
                        // makeAnimSequence above.
                        gameMainRef.mainSprites[mappingId].init(animSequence, loopFrame, framesInfo, chainSpriteRefData, offsetData);   
                    }
                    else // Разные спрайты
                    {
                        type = dis.readUnsignedByte();
                        bitDepth = dis.readUnsignedByte();
                        transColorsQ = dis.readShort();
                        if((type & 64) == 64 || (type & 2) == 2)    
                            isBidirectional = true;
                        else
                            isBidirectional = false;
                        frames = dis.readUnsignedByte();                             // Число суб-спрайтов
                        concernedSprites = new int[frames];                          // Выделим память для массива индексов спрайтов
                        // -1 marks sub-sprites that need no alpha processing.
                        for(int z = 0; z < concernedSprites.length; z++) concernedSprites[z] = -1;
                        for(int k = 0; k < frames; k++)
                        {
                            intMappingId = dis.readUnsignedByte();                   // Индекс спрайта
                            aLLSprWidth = dis.readShort();                           // Ширина спрайта
                            aLLSprHeight = dis.readShort();                          // Высота спрайта
                            phaseQ = dis.readUnsignedByte();                         // Количество фаз в спрайте
                            framesInfo = new int[phaseQ][8];
                            for(int n = 0; n < phaseQ; n++)
                            {
                                framesInfo[n][0] = dis.readShort();                                         // Положение кадра в изображении по X
                                framesInfo[n][2] = dis.readShort();                                         // Положение кадра в изображении по Y
                                framesInfo[n][3] = dis.readUnsignedByte();                                  // Смещение кадра по X
                                for(int m = 5; m < 8; m++) framesInfo[n][m] = dis.readUnsignedByte();       // Прочие параметры кадра (в т.ч. ширина и высота)
                                // This reduces to pngWidth - x - aLLSprWidth, which reflects the
                                // sprite box across the whole image: with pngWidth 200, x 10 and
                                // sprite width 40 it gives 150.
                                framesInfo[n][1] = pngWidth - (framesInfo[n][0] + framesInfo[n][6]) - framesInfo[n][3] - (aLLSprWidth - (framesInfo[n][6] + framesInfo[n][3]));                                            // Положение кадра в зеркальном изображении по X
                                framesInfo[n][4] = aLLSprWidth - (framesInfo[n][6] + framesInfo[n][3]);    // Отступ справа
                            }
                            temp = new Sprite(images, aLLSprWidth, aLLSprHeight);
                            controlFlags = dis.readUnsignedByte();                   // Флаги управления спрайтом
                            animSequence = makeAnimSequence(controlFlags, phaseQ, gameMainRef.mainSprites, intMappingId, temp); // Создаем анимационную последовательность
                            if((controlFlags & 4) == 4)
                            {
                                // Если установлен бит 4 в управляющих флагах спрайта, значит нужно обработать альфу
                                preprocessuemAlphaValues = true;
                                alphaPattern = dis.readUnsignedByte();
                                // Only one alphaPattern is kept per block. If several sub-sprites
                                // carry one, the last value read is the one used below.
                                concernedSprites[k] = intMappingId;
                            }
                            temp.init(animSequence, loopFrame, framesInfo, chainSpriteRefData, offsetData);
                            gameMainRef.mainSprites[intMappingId] = temp;
                        }
                    }
                    byte[] dataContent;
                    // Bit 4 means the payload is a complete image file. Such images never get a
                    // generated mirror, and images[1] is set only when bit 2 is present.
                    if((type & 4) == 4)
                    {
                        // Данные не требуют сборки PNG, читаем как есть
                        dataContent = new byte[contentLength];
                        dis.readFully(dataContent, 0, contentLength);
                    }
                    else
                    {
                        // Сборка PNG из заголовков и данных
                        int finalPictureOffset = PNG_START_SIGNATURE.length + 4 + IHDR_CHUNK_SIGNATURE.length + 13 + 4;
                        if((type & 32) == 32)
                        {
                            // Палитра берется из ранее загруженных массивов
                            dataContent = new byte[gameMainRef.resArrayMapping[0].length + gameMainRef.resArrayMapping[1].length + finalPictureOffset + 12 + contentLength + PNG_END_SIGNATURE.length];
                        }
                        else
                            dataContent = new byte[finalPictureOffset + 12 + contentLength + PNG_END_SIGNATURE.length];
                        // Далее идет формирование пнг последовательно, в соответствии с форматом пнг
                        int offset = 0;
                        offset = copyByteArray(PNG_START_SIGNATURE, dataContent, 0, offset, PNG_START_SIGNATURE.length); // Стандартная сигнатура пнг
                        // IHDR chunk
                        offset = setNumber(dataContent, offset, 13, 4); // Длина данных ихдр (13 байт)
                        offset = copyByteArray(IHDR_CHUNK_SIGNATURE, dataContent, 0, offset, IHDR_CHUNK_SIGNATURE.length); // Сигнатура ихдра
                        offset = setNumber(dataContent, offset, pngWidth, 4); // Ширина изображения
                        offset = setNumber(dataContent, offset, pngHeight, 4); // Высота изображения
                        // This byte lands in the IHDR bit-depth field. IHDR_CONTENT then supplies
                        // colour type 3 (indexed) and zero compression, filter and interlace
                        // methods.
                        offset = setNumber(dataContent, offset, bitDepth, 1); // Глубина цвета
                        offset = copyByteArray(IHDR_CONTENT, dataContent, 0, offset, IHDR_CONTENT.length); // Остаток данных ихдра
                        // CRC сумма для ихдра
                        offset = setNumber(dataContent, offset, calculateCRC(dataContent, PNG_START_SIGNATURE.length + 4, IHDR_CHUNK_SIGNATURE.length + 13), 4);
                        if((type & 32) == 32)
                        {
                            // PLTE chunk
                            offset = copyByteArray(gameMainRef.resArrayMapping[0], dataContent, 0, offset, gameMainRef.resArrayMapping[0].length);
                            // TRNS chunk
                            offset = copyByteArray(gameMainRef.resArrayMapping[1], dataContent, 0, offset, gameMainRef.resArrayMapping[1].length);
                        }
                        else
                        {
                            // В противном случае блоки палитры читаются из файла
                            dis.readFully(dataContent, offset, transColorsQ);
                            offset += transColorsQ;
                        }
                        final int pictureOffset = offset;
                        // IDAT chunk
                        int idatContentLength = ((type & 32) == 32)? contentLength : contentLength - transColorsQ;
                        dis.readFully(dataContent, offset + 4 + 4, idatContentLength);
                        offset = setNumber(dataContent, offset, idatContentLength, 4);
                        offset = copyByteArray(IDAT_CHUNK_SIGNATURE, dataContent, 0, offset, IDAT_CHUNK_SIGNATURE.length);
                        // This skips over the data just read and appends the CRC of type plus
                        // data.
                        offset = setNumber(dataContent, offset + idatContentLength, calculateCRC(dataContent, pictureOffset + 4, idatContentLength + 4), 4);
                        // IEND chunk
                        System.arraycopy(PNG_END_SIGNATURE, 0, dataContent, offset, PNG_END_SIGNATURE.length);
                        // Теперь нужно определить, нужно ли делать зеркальный спрайт
                        if (isBidirectional)
                        {
                            if((type & 2) != 2)
                            {
                                byte[] reverseImage = makeReverseImage(dataContent, pictureOffset, pngWidth, pngHeight);
                                images[1] = TrantorImage.createImage(reverseImage, 0, reverseImage.length);
                            }
                        }
                    }
                    images[0] = TrantorImage.createImage(dataContent, 0, dataContent.length);
                    // With bit 2 one image object serves both directions.
                    if((type & 2) == 2) images[1] = images[0];   // Зеркальное изображение совпадает с исходным
                    // Обнуляем данные, использованные при загрузке спрайта
                    framesInfo = null;
                    offsetData = null;
                    int sampleSpriteIndex = -1;
                    // Only the first flagged sprite is converted. The others share its ARGB buffer
                    // and scan length, which presumes they all draw from this same image.
                    if(preprocessuemAlphaValues)
                    {
                        // Первый спрайт с альфой преобразуется, остальные используют его данные
                        for(int k = 0; k < concernedSprites.length; k++)
                        {
                            if(sampleSpriteIndex == -1 && concernedSprites[k] != -1)
                            {
                                gameMainRef.mainSprites[concernedSprites[k]].convertSpriteToAlpha(alphaPattern);
                                sampleSpriteIndex = k;
                            }
                            else
                            {
                                if(sampleSpriteIndex != -1 && concernedSprites[k] != -1)
                                {
                                    gameMainRef.mainSprites[concernedSprites[k]].scanLength = gameMainRef.mainSprites[concernedSprites[sampleSpriteIndex]].scanLength;
                                    gameMainRef.mainSprites[concernedSprites[k]].spriteARGBdata = gameMainRef.mainSprites[concernedSprites[sampleSpriteIndex]].spriteARGBdata;
                                    gameMainRef.mainSprites[concernedSprites[k]].isAlphaEnabled = true;
                                }
                            }
                        }
                    }
                } break;
                
                case RES_TYPE_ARRAY: // Массив байт
                {
                    // Тип данных (не используется)
                    @SuppressWarnings("unused")
                    int type = dis.readUnsignedByte();
                    // The block length includes the type byte read above.
                    byte[] dataContent = new byte[fileInfo[counter][1] - 1];
                    dis.readFully(dataContent);
                    // arrIndex is not reset by initLoadResources, so array slots keep counting
                    // across resource files.
                    gameMainRef.resArrayMapping[arrIndex] = dataContent;
                    arrIndex++;
                } break;
                
                case RES_TYPE_MIDI_SOUND: // Звуковая дорожка в формате midi
                {
                    if(gameMainRef.soundRef == null)
                    {
                        // 3 - midi файл
                        gameMainRef.soundRef = new Sound(fileCount);
                    }
                    // The MIDI bytes are read and dropped; the read is still needed to move the
                    // stream to the next block.
                    byte[] dataContent = new byte[fileInfo[counter][1]];
                    dis.readFully(dataContent);
                } break;
                
                case RES_TYPE_SINGLE_MEDIA_FILE:
                case RES_TYPE_SOUND_POOL_SFX:
                    if(gameMainRef.soundRef == null)
                    {
                        gameMainRef.soundRef = new Sound(11);
                    }
                    // These types carry no bytes in the stream and use the descriptor opened in
                    // initLoadResources for a non-zero resType.
                    gameMainRef.soundRef.addPlayer(AFD, fileInfo[counter][0]);
                break;

                case RES_TYPE_TEXT_DATA: // Языковой блок данных
                {
                    // Four header bytes precede the text: string type, language index and a
                    // two-byte line count.
                    byte[] dataContent = new byte[fileInfo[counter][1] - 4];
                    // Тип строк (не используется)
                    @SuppressWarnings("unused")
                    int stringType = dis.readUnsignedByte();
                    int languageIndex = dis.readUnsignedByte();
                    int lineTotalNum = dis.readUnsignedShort();
                    int textItemCount = 0;
                    lineTotalNum += 3;
                    // This leaves room for the stored count plus four items. More '\r' separators
                    // than that throw, and the block keeps the items read so far.
                    gameMainRef.languageItems[languageIndex] = new StringBuffer[lineTotalNum + 1];
                    dis.readFully(dataContent);
                    gameMainRef.languageItems[languageIndex][textItemCount] = new StringBuffer();
                    for(int i = 0; i < dataContent.length; i++)
                    {
                        // Only '\r' separates items; a '\n' right after it stays at the start of
                        // the next item.
                        if(dataContent[i] == '\r')
                        {
                            gameMainRef.languageItems[languageIndex][++textItemCount] = new StringBuffer();
                        }
                        else
                        {
                            // Bytes are sign-extended, so 128..255 become chars 0xFF80..0xFFFF.
                            // Width and drawing code mask with 255 and get the original byte back.
                            gameMainRef.languageItems[languageIndex][textItemCount].append((char)dataContent[i]);
                        }
                    }
                } break;
            }
            progressPiece++;
            System.gc();
            // true is returned once, after the last block.
            if(++counter == fileCount)
            {
                dis.close();
                return true;
            }
        }
        catch (Exception e) {
            // A block that fails is counted as done, so loading goes on to the next one.
            if(++counter >= fileCount) return true;
        }
        return false;
    }
    /**
     * @brief Процедура создания зеркального спрайта
     * @param dataContent массив данных с исходным спрайтом
     * @param pictureOffset смещение начала идат блока
     * @param pngWidth ширина спрайта
     * @param pngHeight высота спрайта
     * @return возвращает массив данных с готовым спрайтом
     */
    public byte[] makeReverseImage(byte[] dataContent, int pictureOffset, int pngWidth, int pngHeight)
    {
        // The IDAT payload is taken to be a two-byte zlib header followed by one stored
        // (uncompressed) deflate block with a five-byte header. That puts the raw pixel rows 4 + 4
        // + 7 bytes after pictureOffset. Compressed IDAT data would be scrambled by the row swap
        // below.
        int adl32Offset = pictureOffset + 4 + IDAT_CHUNK_SIGNATURE.length + 7;
        byte[] reverseImage = new byte[dataContent.length];
        System.arraycopy(dataContent, 0, reverseImage, 0, dataContent.length);
        int data_index = pictureOffset + 4 + IDAT_CHUNK_SIGNATURE.length + 7;
        for(int linesCount = 0; linesCount < pngHeight; linesCount++)
        {
            // Each row is one filter byte plus pngWidth one-byte pixels, so the image must use one
            // byte per pixel. The filter byte stays in place and the pixels are reversed: row
            // [f,a,b,c,d] becomes [f,d,c,b,a]. Bytes are moved unchanged, so the picture is kept
            // only when rows use filter type 0.
            for(int k = data_index + 1, l = data_index + pngWidth; k <= data_index + pngWidth; k++, l--)
                reverseImage[l] = dataContent[k];
            data_index += pngWidth + 1;
        }
        // Adler-32 covers every row byte, filter bytes included. The tail left out is the 4-byte
        // Adler value, the 4-byte IDAT CRC and the 12-byte IEND chunk. This presumes IDAT is the
        // last chunk before IEND, as loadResources builds it.
        int dataLength = reverseImage.length - (adl32Offset + 4 + 4 + PNG_END_SIGNATURE.length);
        int adl32 = calculateAdler32(reverseImage, adl32Offset, dataLength);
        // The Adler value is rewritten because the row contents changed. The IDAT CRC is computed
        // after it because the CRC also covers the new Adler bytes.
        int offset = setNumber(reverseImage, reverseImage.length - PNG_END_SIGNATURE.length - 4 - 4, adl32, 4);
        int crc = calculateCRC(reverseImage, pictureOffset + 4, reverseImage.length - pictureOffset - 4 - PNG_END_SIGNATURE.length - 4);
        setNumber(reverseImage, offset, crc, 4);
        return reverseImage;
    }
    /**
     * @brief Создание последовательности анимации для спрайта
     * @param controlFlags флаги управления спрайтом
     * @param phaseQ количество фаз анимации спрайта
     * @param spriteArrRef ссылка на массив спрайтов
     * @param parentMappingId ID спрайта
     * @param parentSprite ссылка на спрайт, для которого надо создать анимационную последовательность
     * @return анимационная последовательность
     */
    public int[] makeAnimSequence(int controlFlags, int phaseQ, Sprite[] spriteArrRef, int parentMappingId, Sprite parentSprite) throws IOException
    {
        int[] animSequence;
        if((controlFlags & 1) == 1)
        {
            // Последовательность фаз задана в файле
            int phaseQuantity, cPhase, chainSpriteId, frameCommonFlags;
            phaseQuantity = dis.readUnsignedByte();
            loopFrame = dis.readUnsignedByte();
            animSequence = new int[phaseQuantity];
            offsetData = new int[phaseQuantity][6];
            chainSpriteRefData = new Sprite[phaseQuantity];
            for(int q = 0; q < phaseQuantity; q++)
            {
                cPhase = dis.readUnsignedByte();
                // cPhase comes from readUnsignedByte, so it is 0..255. A clear high bit means a
                // flags byte follows. The reads below must keep the file order: flags; X/Y offsets
                // (bit 1); then, with bit 32, a chain sprite id, chain offsets (bit 64) and a
                // chain frame id (bit 128). Bit 16 sets column 2. These bit values match
                // DRAW_WITH_OFFSETS, DRAW_CHAIN_SPRITE_ONLY and the chain flag constants above.
                if((cPhase & 0xFFFFFF80) == 0)
                {
                    // Для фазы заданы дополнительные флаги
                    frameCommonFlags = dis.readUnsignedByte();
                    if((frameCommonFlags & DRAW_CHAIN_SPRITE_ONLY) == DRAW_CHAIN_SPRITE_ONLY)
                        offsetData[q][2] = 1;
                    else
                        offsetData[q][2] = 0;
                    if((frameCommonFlags & DRAW_WITH_OFFSETS) == DRAW_WITH_OFFSETS)
                    {
                        offsetData[q][0] = dis.readByte();
                        offsetData[q][1] = dis.readByte();
                    }
                    else
                    {
                        offsetData[q][0] = 0;
                        offsetData[q][1] = 0;
                    }
                    if((frameCommonFlags & DRAW_CHAINED_SPRITE) == DRAW_CHAINED_SPRITE)
                    {
                        chainSpriteId = dis.readUnsignedByte();
                        if((frameCommonFlags & CHAINED_SPRITE_DRAW_WITH_OFFSETS) == CHAINED_SPRITE_DRAW_WITH_OFFSETS)
                        {
                            offsetData[q][3] = dis.readByte();
                            offsetData[q][4] = dis.readByte();
                        }
                        else
                        {
                            offsetData[q][3] = 0;
                            offsetData[q][4] = 0;
                        }
                        if((frameCommonFlags & CHAINED_SPRITE_DRAW_FRAME_ID) == CHAINED_SPRITE_DRAW_FRAME_ID)
                            offsetData[q][5] = dis.readByte();
                        else
                            offsetData[q][5] = -1;
                        // Only the low 7 bits of the chain byte are the sprite id. A chain back to
                        // the sprite being built uses parentSprite, because the multi-sprite path
                        // stores the new Sprite in the array only after init.
                        if((chainSpriteId & 127) == parentMappingId)
                            chainSpriteRefData[q] = parentSprite;
                        else
                            chainSpriteRefData[q] = spriteArrRef[chainSpriteId & 127];
                    }
                }
                // The mask keeps only the low 7 bits, since cPhase never exceeds 255; the high bit
                // only signals that no flags byte followed.
                animSequence[q] = cPhase & 0xF000007F;
            }
        }
        else
        {
            animSequence = new int[phaseQ];
            // Rows here have two columns, not the six of the file-driven branch, so readers of
            // offsetData must not touch columns 2..5 for sprites without a stored sequence.
            offsetData = new int[phaseQ][2];
            chainSpriteRefData = new Sprite[phaseQ];
            loopFrame = phaseQ;
            for(int w = 0; w < animSequence.length; w++)
            {
                animSequence[w] = w;
                offsetData[w][0] = 0;
                offsetData[w][1] = 0;
            }
        }
        return animSequence;
    }

    /**
     * Очищает экран
     * @param screenWidth ширина экрана
     * @param screenHeight высота экрана
     * @param color цвет, каким надо заполнить экран
     */
    public void clearScreen(int screenWidth, int screenHeight, int color, TrantorGraphics fillGFX)
    {
        // Цвет заливки
        fillGFX.setColor(color);
        // Устанавливаем область отсечения
        fillGFX.setClip(0, 0, screenWidth, screenHeight);
        // Заливаем цвет
        fillGFX.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * @brief Возвращает ширину строки
     * @param font текущий шрифт
     * @param stringContent указатель на строку
     * @param startOffset индекс начала строки, от которого измеряется ширина до конца строки (может быть = -1, тогда возвращается ширина самой длинной строки)
     * @param getFullFrameWidth если true, то для каждого символа берется полная ширина фрейма
     * @param moveNextSymLeftNPx на сколько пикселей сдвигать следующий символ влево
     * @return возвращает ширину строки
     */
    public int getStringWidth(Sprite font, StringBuffer stringContent, int startOffset, boolean getFullFrameWidth, int moveNextSymLeftNPx)
    {
        int curWidthPx = 0, maxWidthPx = 0;
        char curChar;
        int startOffsetSave = startOffset, curFrameIndex;
        Sprite startFont = font;
        startOffset = (startOffset == GET_MAX_STRING_WIDTH) ? 0 : startOffset;
        for(int i = startOffset; i < stringContent.length(); i++)
        {
            curChar = stringContent.charAt(i);
            if(curChar == '\n')
            {
                // With a real start offset, measuring stops at the first line break. drawString
                // passes 0 and so gets the width of the first line.
                if(startOffsetSave != GET_MAX_STRING_WIDTH) return maxWidthPx;
                curWidthPx = 0;
            }
            else if(curChar == '#')
            {
                // Every command is '#', a letter and ten more characters, twelve in all, with a
                // three-digit number at i + 2. A '#' must never end the string, because the letter
                // is read without a bound check.
                char commandSym = stringContent.charAt(i + 1);
                if(commandSym == 'P')
                {
                    int inlineSprite = convertStringToNumber(stringContent, i + 2, 3);
                    if(gameMainRef.mainSprites[inlineSprite] != null)
                    {
                        curWidthPx += gameMainRef.mainSprites[inlineSprite].frameWidth;
                    }
                }
                else if(commandSym == 'O' || commandSym == 'I')
                {
                    int optionIndexId = convertStringToNumber(stringContent, i + 2, 3);
                    // Element 0 of an options row selects which later element holds the active
                    // value.
                    int activeOptionIndex = gameMainRef.optionsData[optionIndexId][gameMainRef.optionsData[optionIndexId][0] + 1];
                    int curentOptionWidth = 0;
                    if(commandSym == 'O')
                    {
                        // Nested text is measured with no squeeze.
                        curentOptionWidth = getStringWidth(font, gameMainRef.textItems[activeOptionIndex], 0, getFullFrameWidth, 0);
                    }
                    else
                    {
                        // For 'I', the high 16 bits of the active value are the sprite index.
                        int inlineSprite = (activeOptionIndex >> 16) & 0xFFFF;
                        if(gameMainRef.mainSprites[inlineSprite] != null) curentOptionWidth = gameMainRef.mainSprites[inlineSprite].frameWidth;
                    }
                    curWidthPx += curentOptionWidth;
                }
                else if(commandSym == 'R')
                {
                    int wordIndexId = convertStringToNumber(stringContent, i + 2, 3);
                    curWidthPx += getStringWidth(font, gameMainRef.textItems[wordIndexId], 0, getFullFrameWidth, 0);
                }
                else if(commandSym == 'F')
                {
                	int fontId = gameMainRef.coreRef.convertStringToNumber(stringContent, i + 2, 3);
                	// Font id 999 returns to the font the measurement started with. Later glyphs
                	// are measured in the chosen font.
                	if (fontId == 999) font = startFont;
                	else font = gameMainRef.winRasterFontSet[fontId];
                }
                i += 11; // Пропускаем командную последовательность
            }
            else
            {
                if(getFullFrameWidth)
                {
                    curWidthPx += font.frameWidth;
                }
                else
                {
                    // Glyph frames start at the space character: code 32 is frame 0 and 'A' (65)
                    // is frame 33.
                    curFrameIndex = (curChar & 255) - 32;
                    curWidthPx += ((font.getSpriteInfo(6,  curFrameIndex)
                                + Core.INTER_SYMBOL_GAP) ); 
                    
                }
                // The squeeze applies only to per-glyph widths: five 8-px glyphs with a 1-px
                // squeeze measure 35.
                if (!getFullFrameWidth) curWidthPx -= moveNextSymLeftNPx;
            }
            if(maxWidthPx < curWidthPx)
                maxWidthPx = curWidthPx;
        }
        return maxWidthPx;
    }

    /**
     * @brief Возвращает высоту строки
     * @param font текущий шрифт
     * @param stringContent указатель на строку
     * @return возвращает полную высоту строки (высота одной строки, умноженная на количество строк в буфере)
     */
    public int getStringHeight(Sprite font, StringBuffer stringContent)
    {
        int height = 0;
        for(int i = 0; i < stringContent.length(); i++)
        {
            // This counts one line for the first character plus one per '\n'. "ab\ncd" with 10-px
            // frames gives 20, a trailing '\n' adds a line, and an empty buffer gives 0.
            if(stringContent.charAt(i) == '\n' || i == 0)
            {
                height += font.frameHeight;
            }
        }
        return height;
    }

    /**
     * @brief Рисует строку
     * @param buffer указатель на графический буфер
     * @param font указатель на спрайт шрифта
     * @param x координата X на экране, где должна быть выведена строка (с учетом флагов)
     * @param y координата Y на экране, где должна быть выведена строка (с учетом флагов)
     * @param stringContent указатель на буфер, в котором записана строка
     * @param regionIndex регион отрисовки
     * @param color цвет (не используется)
     * @param controlFlags флаги выравнивания (FLAG_DRAW_STRING_*)
     * @param moveNextSymLeftNPx на сколько пикселей сдвигать следующий символ левее
     * @return возвращает ширину первой строки
     */
    public int drawString(TrantorGraphics buffer, 
                          Sprite font, 
                          int x, int y, 
                          StringBuffer stringContent, 
                          int regionIndex,
                          int color,
                          int controlFlags,
                          int moveNextSymLeftNPx
                          )
    {   
    	// This is the width of the first line only, with no squeeze. It drives the alignment below
    	// and is the return value.
    	int curFrameIndex = 0, anchorX = x, stringWidth = getStringWidth(font, stringContent, 0, false, 0);
        char curChar;
        Sprite sp2draw, currentFont = font;
        if ((controlFlags & FLAG_DRAW_STRING_X_CENTERING) != 0)
        { // Центрируем строчку по горизонтали
            x -= stringWidth >> 1;
        }
        else if ((controlFlags & FLAG_DRAW_STRING_X_LEFT) != 0)
        { // Сдвигаем строку влево на всю ее ширину
            x -= stringWidth;
        }
        if ((controlFlags & FLAG_DRAW_STRING_Y_CENTERING) != 0)
        { // Центрируем строчку по вертикали
            // Height uses the starting font for every line, even if a '#F' command changes the
            // font.
            y -= getStringHeight(currentFont, stringContent) >> 1;
        }
        for(int i = 0; i < stringContent.length(); i++)
        {
            curChar = stringContent.charAt(i);
            if(curChar == '\n')
            {
                y += currentFont.frameHeight;
                x = anchorX;
                // Later lines are re-centred only for FLAG_DRAW_STRING_X_CENTERING;
                // FLAG_DRAW_STRING_X_LEFT affects the first line only.
                if ((controlFlags & FLAG_DRAW_STRING_X_CENTERING) != 0)
                {
                    x -= getStringWidth(currentFont, stringContent, i + 1, false, moveNextSymLeftNPx) >> 1;
                }
            }
            else if(curChar == '#')
            {
                char commandSym = stringContent.charAt(i + 1);
                if(commandSym == 'P')
                {
                    int inlineSprite = convertStringToNumber(stringContent, i + 2, 3);
                    int option = convertStringToNumber(stringContent, i + 5, 2);
                    int inLineSpritePhase = convertStringToNumber(stringContent, i + 7, 2);
                    sp2draw = gameMainRef.mainSprites[inlineSprite];
                    if(sp2draw != null)
                    {
                        // With option bit 8 the phase is advanced and written back into the
                        // caller's buffer, so the text carries the animation state between calls.
                        // The buffer must be writable, and the phase must fit in two digits.
                        if((option & 8) == 8)
                        {
                            inLineSpritePhase = sp2draw.animSpriteMulti(inLineSpritePhase, 1);
                            convertNumberToString(stringContent, inLineSpritePhase, i + 7, 2, false);
                        }
                        // This centres the sprite on the text line: a 20-px sprite beside 12-px
                        // glyphs is drawn 4 px higher.
                        int ySp = y - (sp2draw.frameHeight - currentFont.frameHeight) / 2;
                        sp2draw.drawPhaseByDirection(buffer, x, ySp, inLineSpritePhase, 0, regionIndex);
                        x += sp2draw.frameWidth;
                    }
                }
                else if (commandSym == 'F')
                {
                	int fontId = gameMainRef.coreRef.convertStringToNumber(stringContent, i + 2, 3);
                	if (fontId == 999) currentFont = font;
                	else currentFont = gameMainRef.winRasterFontSet[fontId];
                }
                else if(commandSym == 'R')
                {
                    int wordIndexId = gameMainRef.coreRef.convertStringToNumber(stringContent, i + 2, 3);
                    StringBuffer replaceString = gameMainRef.textItems[wordIndexId]; 
                    // Replacement text is drawn glyph by glyph, so commands inside it are not
                    // interpreted.
                    for(int k = 0; k < replaceString.length(); k++)
                    {
                        curChar = replaceString.charAt(k);
                        curFrameIndex = (curChar & 255) - 32;
                        currentFont.drawPhase(buffer, x - currentFont.getSpriteInfo(3, curFrameIndex), y, curFrameIndex, regionIndex);
                        x += ((currentFont.getSpriteInfo(6,  curFrameIndex)
                                + Core.INTER_SYMBOL_GAP) - moveNextSymLeftNPx); 
                    }
                }
                // Other letters, 'O' and 'I' included, draw nothing here and are only skipped.
                i += 11; // Пропускаем командную последовательность
            }
            else
            {
                curFrameIndex = (curChar & 255) - 32; // Получаем реальный номер кадра
                // Column 3 of the frame data is subtracted so each glyph is placed by its own X
                // offset.
                currentFont.drawPhase(buffer, x - currentFont.getSpriteInfo(3, curFrameIndex), y, curFrameIndex, regionIndex);
                x += ((currentFont.getSpriteInfo(6,  curFrameIndex) // Получаем ширину фрейма
                        + Core.INTER_SYMBOL_GAP) -
                        moveNextSymLeftNPx); 
            }
        }
        return stringWidth;
    }

    /**
     * @brief Получить целое число из N байт массива
     * @param sourceArray массив с байтами
     * @param offset смещение считывания
     * @param digitCount количество байт, из которых состоит число
     * @return возвращает считанное значение, преобразованное в число
     */
    public int getNumber(byte[] sourceArray, int offset, int digitCount)
    {
        int value = 0;
        int k = digitCount - 1;
        while(k >= 0)
        {
        	// Big-endian. Since << binds tighter than &, the mask drops the sign bits of each
        	// byte: bytes {0x01, 0xFF} with a count of 2 give 511.
        	value |= sourceArray[offset++] << (k * 8) & (255 << (k * 8));
        	k--;
        }
        return value;
    }

    /**
     * @brief Установить в массив целое число, разбив его на N байт
     * @param destArray массив, в который выполняется запись
     * @param offset смещение записи в массив
     * @param value само записываемое значение
     * @param digitCount количество байт, из которых состоит число
     * @return возвращает смещение после записанных байт
     */
    public int setNumber(byte[] destArray, int offset, long value, int digitCount)
    { 
        // The high byte is written first: 13 with a count of 4 gives 00 00 00 0D. The long
        // parameter lets unsigned 32-bit values such as CRCs through.
        for(int k = digitCount - 1; k >= 0; k--)
            destArray[offset++] = (byte)(value >>> (k * 8) & 255);
        return offset;
    }
    /**
     * @brief Запись числа в строку десятичными цифрами
     * @param buffer целевая строка
     * @param number записываемое число
     * @param offset позиция начала числа в строке
     * @param digitCount количество цифр (0 - по фактической длине числа, строка усекается до этой длины)
     * @param cutToLenght если true, строка усекается до конца записанного числа
     */
    public void convertNumberToString(StringBuffer buffer, int number, int offset, int digitCount, boolean cutToLenght)
    {
        if(buffer == null) return;
        int derivePoint = 1;
        // With a count of 0 the buffer length is set to the number of digits, so the offset should
        // be 0 in that mode.
        if(digitCount == 0)
        {
            if(number == 0)
                digitCount = 1;
            else
                for(int s = 0, dPoint = 1; s < 10 && number / dPoint != 0; dPoint *= 10, s++) digitCount++;
            if(buffer.length() != digitCount) buffer.setLength(digitCount);
        }
        else
        {
            if(cutToLenght)
                if(buffer.length() != offset + digitCount) buffer.setLength(offset + digitCount);
        }
        // A fixed width pads with zeros and drops higher digits: 7 in two digits gives "07" and
        // 123 gives "23". The number must not be negative, or characters below '0' are written.
        for(int k = 0; k < digitCount; k++)
        {
            buffer.setCharAt((offset + digitCount) - k - 1, (char)((number / derivePoint) % 10 + '0'));
            derivePoint *= 10;
        }
        return;
    }

    /**
     * Parses digitCount characters starting at startPos as a decimal number; a null buffer gives
     * 0.
     */
    public int convertStringToNumber(StringBuffer buffer, int startPos, int digitCount)
    {
        if(buffer == null) return 0;
        int number = 0, mulPoint = 1, startPos1 = startPos + (digitCount - 1);
        for(int k = 0; k < digitCount; k++)
        {
            // Digits are read from the right. The first non-digit ends the scan because the
            // position stops moving, so "1x3" gives 3 and "12a" gives 0.
            if(buffer.charAt(startPos1) >= '0' && buffer.charAt(startPos1) <= '9')
            {
                number += (buffer.charAt(startPos1--) - '0') * mulPoint;
            }
            mulPoint *= 10;
        }
        return number;
    }
    
	/**
	 * Возвращает случайное число
	 */
	public int randomizator(int num)
	{
	    int rnd;
	    if(num == 0) return 0;
	    // nextInt() % num lies strictly between -num and num; flipping the sign gives 0..|num|-1.
	    rnd = refRandom.nextInt() % num;
	    if(rnd < 0) rnd *= -1;
	    return rnd;
	}

	public int randomizatorByZero(int num)
	{
	    // The sign comes from a second draw where only 501..999 count as positive, so a positive
	    // sign comes up 499 times in 1000.
	    return randomizator(num) * (randomizator(1000) > 500 ? 1 : -1);
	}
    /**
     * @brief Расчет контрольной CRC
     * @param buffer содержимое буфера для проверки
     * @param offset смещение начала расчета суммы
     * @param length количество байт, участвующих в расчете
     * @return контрольная сумма
     */
    public int calculateCRC(byte[] buffer, int offset, int length)
    {
        // The table is built on first use from the reflected CRC-32 polynomial that PNG chunks
        // use.
        if(CRC_Table == null)
        {
            CRC_Table = new int[256];
            for(int i = 0; i < CRC_Table.length; i++)
            {
                for(int k = 0, c = i; k < 8; k++)
                {
                    if((c & 1) != 0)
                        c = 0xEDB88320 ^ (c >>> 1);
                    else
                        c = c >>> 1;
                    // The value kept is the one left after the eighth step.
                    CRC_Table[i] = c;
                }
            }
        }
        int CRC = -1;
        for(int i = offset; i < offset + length; i++)
            CRC = CRC_Table[(CRC ^ buffer[i]) & 255] ^ (CRC >>> 8);
        // Starting at all ones and inverting at the end is what PNG chunk CRCs require.
        return CRC ^ -1;
	}
    /**
     * @brief Расчет контрольной суммы Adler32
     * @param buffer буфер с данными
     * @param offset смещение начала расчета
     * @param length длина для расчета
     * @return контрольная сумма
     */
    public int calculateAdler32(byte[] buffer, int offset, int length)
    {
        // s1 starts at 1 and s2 at 0, since 1 >> 16 is 0.
        long s1 = 1 & 0xFFFF;
        long s2 = (1 >> 16) & 0xFFFF;
        int k;
        while(length > 0)
        {
            // Sums are reduced modulo BASE at least every NMAX bytes.
            k = length < NMAX ? length : NMAX;
            length -= k;
            for(; k > 0; k--)
            {
                s1 += buffer[offset++] & 255;
                s2 += s1;
            }
            s1 %= BASE;
            s2 %= BASE;
        }
        return (int)((s2 << 16) | s1);
    }
    /**
     * @brief Копирование части одного массива байт в другой
     * @return смещение в целевом массиве после скопированных данных
     */
    public int copyByteArray(byte[] sourceArray, byte[] destArray, int sourceArrayOffset, int destArrayOffset, int length)
    {
        System.arraycopy(sourceArray, sourceArrayOffset, destArray, destArrayOffset, length);
        return destArrayOffset + length;
    }
    
    /**
     * @brief Перевод строки в массив
     * @param sourceString исходная строка
     * @return массив с данными строки
     */
    public byte[] convertStringToByteArray(String sourceString)
    {
        // Only the low 8 bits of each char are kept.
        byte[] convertData = new byte[sourceString.length()];
        for(int i = 0; i < convertData.length; i++)
            convertData[i] = (byte)sourceString.charAt(i);
        return convertData;
    }
    /**
     * @brief Перевод массива байт в строку
     * @param sourceStringData исходный массив данных
     * @return строка
     */
    public String convertByteArrayToString(byte[] sourceStringData)
    {
        StringBuffer sourceString = new StringBuffer();
        for(int i = 0; i < sourceStringData.length; i++)
            sourceString.append((char)sourceStringData[i]);
        return sourceString.toString();
    }
    
    // конструктор
    private Core()
    {
        pressedKey = 0;
        progressPiece = 0;
        keyCode = 0;
        tempKeyStore = 0;
        releaseKeyCode = 0;
        pressedKeyCode = 0;
        delayRepeatMode = false;
        holdKeyStore = 0;
        holdKeyCode = 0;
        holdKeyCounter = 0;
        keyCodeCopy = 0;
        refRandom = new Random();
        CRC_Table = null;
        // The ALT codes start equal to the primary ones, so both map the same until changed.
        PLATFORM_KEY_LEFT_SOFT_KEY = -6;
        PLATFORM_KEY_RIGHT_SOFT_KEY = -7;
        PLATFORM_KEY_LEFT_SOFT_KEY_ALT = PLATFORM_KEY_LEFT_SOFT_KEY;
        PLATFORM_KEY_RIGHT_SOFT_KEY_ALT = PLATFORM_KEY_RIGHT_SOFT_KEY;
        arrIndex = 0;
        mapLayerIndex = 0;
        // The GameMain instance is captured once, when the singleton is built.
        gameMainRef = GameMain.getInstance();
        PLATFORM_KEY_UP_KEY = KeyEvent.KEYCODE_DPAD_UP;
        PLATFORM_KEY_DOWN_KEY = KeyEvent.KEYCODE_DPAD_DOWN;
        PLATFORM_KEY_LEFT_KEY = KeyEvent.KEYCODE_DPAD_LEFT;
        PLATFORM_KEY_RIGHT_KEY = KeyEvent.KEYCODE_DPAD_RIGHT;
        PLATFORM_KEY_FIRE_KEY = KeyEvent.KEYCODE_DPAD_CENTER;
    }
    
    // получаем экземпляр
    public static Core getInstance()
    {
        if(coreInstanceRef == null) {
        	coreInstanceRef = new Core();
        }
        return coreInstanceRef;
    }

    // уничтожаем экземпляр
    public static void killInstance()
    {
        // The next getInstance call builds a fresh Core with cleared key state and no CRC table.
        coreInstanceRef = null;
    }
    
    /**
     * Обновляет состояние нажатых клавиш за кадр
     */
    public void calcKey()
    {
        // Keys both pressed and released since the last call were tapped within one frame. They
        // are kept in keyCode for this call, and their release is carried over so they clear on
        // the next call.
        tempKeyStore = pressedKeyCode & releaseKeyCode;
        keyCode = keyCode | pressedKeyCode;
        keyCode = keyCode & (~releaseKeyCode);
        keyCode = keyCode | tempKeyStore;
        pressedKeyCode = 0;
        releaseKeyCode = tempKeyStore;
        if(delayRepeatMode)
        {
            // holdKeyCode is not set here. A change in it clears the old held bit and restarts the
            // repeat cycle.
            if(holdKeyStore != holdKeyCode)
            {
                keyCode &= ~holdKeyStore;
                holdKeyCounter = 0;
                holdKeyStore = holdKeyCode;
            }
            // With auto-repeat, a newly held key is visible on the first call, cleared on the
            // second, and set again on the ninth. It then stays set until released. FIRE, NUM_1
            // and NUM_3 are never set again.
            if(holdKeyCounter == 1) keyCode &= ~holdKeyStore;
            if(holdKeyCounter++ == 8)
            {
                // These compare the whole mask, so the exclusion applies only when exactly one of
                // those keys is held.
                if(holdKeyStore != GAME_KEY_FIRE && holdKeyStore != GAME_NUM_1 && holdKeyStore != GAME_NUM_3)
                    keyCode |= holdKeyStore;
            }
        }
        else
            holdKeyStore = 0;
        // This is the snapshot of keyCode for readers outside this class.
        keyCodeCopy = keyCode;
    }
   
    /**
     * Maps one platform key code to one game bit; unmapped codes give 0.
     */
    public int getKey(int keyCodeGet)
    {
        int retKeyValue = 0;
        if(keyCodeGet == PLATFORM_KEY_UP_KEY) 				retKeyValue = GAME_KEY_UP;
        else if(keyCodeGet == PLATFORM_KEY_DOWN_KEY) 		retKeyValue = GAME_KEY_DOWN;
        else if(keyCodeGet == PLATFORM_KEY_LEFT_KEY) 		retKeyValue = GAME_KEY_LEFT;
        else if(keyCodeGet == PLATFORM_KEY_RIGHT_KEY) 		retKeyValue = GAME_KEY_RIGHT;
        else if(keyCodeGet == PLATFORM_KEY_FIRE_KEY) 		retKeyValue = GAME_KEY_FIRE;
        else if(keyCodeGet == PLATFORM_KEY_LEFT_SOFT_KEY 	|
        		keyCodeGet == PLATFORM_KEY_LEFT_SOFT_KEY_ALT) retKeyValue = GAME_KEY_LEFT_SOFT;
        else if(keyCodeGet == PLATFORM_KEY_RIGHT_SOFT_KEY 	|
        		keyCodeGet == PLATFORM_KEY_RIGHT_SOFT_KEY_ALT) retKeyValue = GAME_KEY_RIGHT_SOFT;
        else switch(keyCodeGet)
        {
            // Codes 7..16 map in order to digits 0..9, then 17 and 18 to * and #. They are checked
            // only after the configurable codes above, which win on a clash.
            case KeyEvent.KEYCODE_0: retKeyValue = GAME_NUM_0;    	break;
            case KeyEvent.KEYCODE_1: retKeyValue = GAME_NUM_1;    	break;
            case KeyEvent.KEYCODE_2: retKeyValue = GAME_NUM_2;    	break;
            case KeyEvent.KEYCODE_3: retKeyValue = GAME_NUM_3;    	break;
            case KeyEvent.KEYCODE_4: retKeyValue = GAME_NUM_4;    	break;
            case KeyEvent.KEYCODE_5: retKeyValue = GAME_NUM_5;    	break;
            case KeyEvent.KEYCODE_6: retKeyValue = GAME_NUM_6;    	break;
            case KeyEvent.KEYCODE_7: retKeyValue = GAME_NUM_7;    	break;
            case KeyEvent.KEYCODE_8: retKeyValue = GAME_NUM_8;    	break;
            case KeyEvent.KEYCODE_9: retKeyValue = GAME_NUM_9;    	break;
            case KeyEvent.KEYCODE_STAR: retKeyValue = GAME_KEY_STAR; 	break;
            case KeyEvent.KEYCODE_POUND: retKeyValue = GAME_KEY_POUND;	break;
        }
        return retKeyValue;
    }
}
