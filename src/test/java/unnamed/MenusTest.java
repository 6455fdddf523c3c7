/*
 * Plays the character menu, opened by RIGHT_SOFT, and the pause menu, opened by LEFT_SOFT, on one
 * game started in the first test. Both tests run in name order, and the second continues on the
 * map where the first one closes its menus. The first test walks through stats, the item tabs with
 * use and equip, the equipment screen, a healing spell and the quest page. The second test saves
 * normally, saves with no space left, toggles music and quits to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    @Test
    public void a_characterMenuStatsItemsEquipmentMagicAndQuest() throws Exception {
        Game.start();
        Game.toChapterOne();
        short[] stats = Game.stats();
        // RIGHT_SOFT opens the character menu, uiState 2, with its cursor on 属性.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, Game.state("uiState"));
        Game.press(Game.FIRE);                       // 属性
        assertEquals(3, Game.state("uiState"));
        Game.press(Game.DOWN);                       // the second hero's
        assertEquals(1, Game.state("menuCursor"));
        Game.press(Game.RIGHT_SOFT);

        Game.items()[2] = 1;                         // two weapons and a herb in the bag
        Game.items()[3] = 1;
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // 物品: the weapon tab lists the weapons
        assertEquals(4, Game.state("uiState"));
        // The list holds the ids of the items the bag has in the selected tab, in id order.
        assertArrayEquals(new byte[] {2, 3}, (byte[]) Game.get("shopList"));
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT, 3);                   // the medicine tab, from its first row
        assertEquals(3, ((Number) Game.get("ShopMenu", "tabIndex")).intValue());
        assertArrayEquals(new byte[] {20}, (byte[]) Game.get("shopList"));
        assertEquals(0, Game.state("itemCursor"));
        stats[2] = 195;
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.LEFT_SOFT);                  // 使用 on 龙: +10, capped at the maximum
        assertEquals(200, stats[2]);
        assertEquals(0, Game.items()[20]);
        // Three steps left return to the weapon tab, whose first row is weapon 2.
        Game.press(Game.LEFT, 3);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);                       // 装备 the first weapon on 龙
        assertEquals(2, ((byte[]) Game.get("equipment"))[0]);
        // Equipping the weapon takes it out of the bag.
        assertEquals(0, Game.items()[2]);
        Game.press(Game.RIGHT_SOFT);

        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // 装备 screen
        assertEquals(11, Game.state("uiState"));
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // 法术: the second hero's healing 神光
        assertEquals(6, Game.state("uiState"));
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        // The second row of the second hero's spells is spell 10.
        assertEquals(10, Game.state("selectedItem"));
        stats[2] = 100;
        // Stat 14 is read as the second hero's SP, which the spell spends.
        short sp = stats[14];
        Game.press(Game.FIRE);
        assertEquals(7, Game.state("uiState"));
        Game.press(Game.FIRE);
        // The heal brings 100 up to 140 and costs 5 SP. The spell list then reopens so that
        // another spell can be cast.
        assertEquals(140, stats[2]);
        assertEquals(sp - 5, stats[14]);
        assertEquals(6, Game.state("uiState"));
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // 任务
        assertEquals(8, Game.state("uiState"));
        Game.press(Game.FIRE);
        // From the quest page, RIGHT_SOFT closes the menu back to the map, uiState 0.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.state("uiState"));
    }

    @Test
    public void b_pauseMenuSavesTogglesMusicResumesAndQuits() throws Exception {
        Game.press(Game.LEFT_SOFT);
        assertEquals(1, Game.state("uiState"));
        Game.press(Game.FIRE);                       // 继续
        assertEquals(0, Game.state("uiState"));

        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        // The save is written to "ShengYuRMS" as three records. Record 1 starts with 1 after a
        // save, and ContinueTest treats record 2 as the quest text.
        Game.press(Game.FIRE);                       // 存盘
        assertEquals(0, Game.state("uiState"));
        RecordStore store = RecordStore.openRecordStore("ShengYuRMS", false);
        assertEquals(1, store.getRecord(1)[0]);
        assertEquals(3, store.getNumRecords());
        store.closeRecordStore();

        // This swaps in an in-memory store manager that reports no free space, so that the save's
        // write fails. The real manager is put back right after the press, so that later saves
        // work.
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager manager = emulator.getRecordStoreManager();
        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl full) {
                return 0;
            }
        });
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // 存盘 on a full phone: 存盘失败, not 存盘完毕
        emulator.setRecordStoreManager(manager);
        // A failed save leaves menuCursor at -3 and the map shown.
        assertEquals(-3, Game.state("menuCursor"));
        assertEquals(0, Game.state("uiState"));

        boolean music = Game.flag("soundOn");
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);                       // 音乐
        assertEquals(!music, Game.flag("soundOn"));
        // The pause menu's music switch writes the same "sound" record that the settings screen
        // writes.
        store = RecordStore.openRecordStore("sound", false);
        assertEquals(music ? 0 : 1, store.getRecord(1)[0]);
        store.closeRecordStore();

        Game.press(Game.UP);                         // wraps round to 主菜单
        Game.press(Game.UP);
        Game.press(Game.UP);
        // The pause menu stayed open on 音乐 at 2, so three UPs pass 1 and 0 and wrap to 3.
        assertEquals(3, Game.state("menuCursor"));
        Game.press(Game.FIRE);
        assertTrue(Game.state("screenState") == 11);
    }
}
