/*
 * Builds a fixed lookup table that describes one packed texture image, 955 by 1963 pixels, and
 * every small image placed inside it. The constructor has three steps in a fixed order. It runs
 * the superclass constructor, records the atlas size in the inherited mSize, then registers 213
 * AtlasData entries in the inherited mAtlasMap under the integer keys 1 through 213. Each entry
 * gets a name, the image's pixel rectangle inside the atlas, a flag, a rectangle that places that
 * pixel block inside a canvas, the canvas size, and the shared atlas size. The class adds no
 * methods, so lookups go through whatever AtlasMap provides on these two fields.
 */
package com.motorola.camera.ui.v3.widgets.gl.textureatlas;

import android.graphics.Point;
import android.graphics.Rect;

/**
* xhdpi TextureAtlas
* Texture Atlas Size: 955 x 1963
**/
public class Atlasxhdpi extends AtlasMap
{
	/** constructor to populate the Map with current values */
	Atlasxhdpi(){
		// Must stay first, as Java requires. This class never assigns mAtlasMap, so the superclass
		// constructor or its field initializers must leave it non-null. Otherwise the first put
		// below throws a NullPointerException.
		super();
		// This has to come before the puts, because each put passes mSize into its AtlasData. If
		// it moved below them, the entries would receive whatever value mSize held before this
		// line. Every region in the table fits inside this size: the largest right edge used is
		// 953 and the largest bottom edge is 1961. All 213 entries are handed this same Point
		// reference, so mutating it later would affect what each of them sees.
		mSize = new Point (955,1963);
		// Argument layout, traced on this entry. The first Rect (699,635,779,715) is the block
		// inside the atlas, 80 by 80 since width is right minus left and height is bottom minus
		// top. The flag is false. The second Rect (0,0,80,80) covers the whole 80 by 80 Point, so
		// the block fills its canvas with no offset.
		mAtlasMap.put(1, new AtlasData("btn_bg_standard", new Rect(699,635,779,715), false, new Rect(0,0,80,80), new Point(80,80),mSize));
		mAtlasMap.put(2, new AtlasData("btn_bg_tap", new Rect(485,1040,565,1120), false, new Rect(0,0,80,80), new Point(80,80),mSize));
		// With the flag true, the two rectangles still have equal sizes but the second one is
		// shifted inside a larger canvas. Here the atlas block (674,1733,707,1766) is 33 by 33,
		// and the second Rect (7,7,40,40) is also 33 by 33. That puts the block 7 pixels in from
		// the left and top of a 48 by 48 canvas, leaving 8 pixels to the right and bottom (48
		// minus 40).
		mAtlasMap.put(3, new AtlasData("btn_cancel", new Rect(674,1733,707,1766), true, new Rect(7,7,40,40), new Point(48,48),mSize));
		// Regions against the left edge of the atlas start at x=2 rather than 0. This one is
		// (2,1775,146,1919), a full 144 by 144 block that needs no offset because its flag is
		// false.
		mAtlasMap.put(4, new AtlasData("btn_capture_photo", new Rect(2,1775,146,1919), false, new Rect(0,0,144,144), new Point(144,144),mSize));
		mAtlasMap.put(5, new AtlasData("btn_capture_photo_small", new Rect(727,276,847,396), false, new Rect(0,0,120,120), new Point(120,120),mSize));
		mAtlasMap.put(6, new AtlasData("btn_capture_photo_tap", new Rect(320,1080,464,1224), false, new Rect(0,0,144,144), new Point(144,144),mSize));
		mAtlasMap.put(7, new AtlasData("btn_capture_photo_tap_small", new Rect(787,401,907,521), false, new Rect(0,0,120,120), new Point(120,120),mSize));
		mAtlasMap.put(8, new AtlasData("btn_capture_video", new Rect(320,1229,464,1373), false, new Rect(0,0,144,144), new Point(144,144),mSize));
		mAtlasMap.put(9, new AtlasData("btn_capture_video_small", new Rect(787,526,907,646), false, new Rect(0,0,120,120), new Point(120,120),mSize));
		mAtlasMap.put(10, new AtlasData("btn_capture_video_stop", new Rect(308,1378,452,1522), false, new Rect(0,0,144,144), new Point(144,144),mSize));
		mAtlasMap.put(11, new AtlasData("btn_capture_video_stop_small", new Rect(235,1527,355,1647), false, new Rect(0,0,120,120), new Point(120,120),mSize));
		// The names with the .9 suffix are stored exactly as written, including the suffix. Each
		// entry is still one plain 15 by 34 block that fills its canvas, the same as entry 13.
		mAtlasMap.put(12, new AtlasData("btn_cling_normal.9", new Rect(553,830,568,864), false, new Rect(0,0,15,34), new Point(15,34),mSize));
		mAtlasMap.put(13, new AtlasData("btn_cling_pressed.9", new Rect(938,276,953,310), false, new Rect(0,0,15,34), new Point(15,34),mSize));
		// The canvas is 112 by 113 here: the atlas rect spans 553 to 665 across and 712 to 825
		// down. The neighbouring focus ring entries are 112 by 112, so code that treats these
		// images as interchangeable must not assume square equal sizes.
		mAtlasMap.put(14, new AtlasData("btn_focus_ring_select", new Rect(553,712,665,825), false, new Rect(0,0,112,113), new Point(112,113),mSize));
		mAtlasMap.put(15, new AtlasData("btn_focus_ring_select_active", new Rect(573,830,685,942), false, new Rect(0,0,112,112), new Point(112,112),mSize));
		mAtlasMap.put(16, new AtlasData("btn_focus_ring_small", new Rect(573,947,685,1059), false, new Rect(0,0,112,112), new Point(112,112),mSize));
		mAtlasMap.put(17, new AtlasData("btn_focus_ring_small_active", new Rect(690,828,802,940), false, new Rect(0,0,112,112), new Point(112,112),mSize));
		mAtlasMap.put(18, new AtlasData("btn_slider_handle", new Rect(589,1473,651,1535), true, new Rect(2,1,64,63), new Point(64,64),mSize));
		// An uneven trim. The 205 by 206 block (275 to 480, 869 to 1075) sits at (32,45) in a 268
		// by 268 canvas. That leaves margins of 32 on the left, 31 on the right (268 minus 237),
		// 45 on the top and 17 on the bottom (268 minus 251). Centering the atlas block alone
		// would therefore not reproduce the canvas position.
		mAtlasMap.put(19, new AtlasData("count_burst_bubble", new Rect(275,869,480,1075), true, new Rect(32,45,237,251), new Point(268,268),mSize));
		// Unflagged and 229 by 229, the same as the Point of the shutter entries near the end of
		// the table. Here, though, the block fills the whole canvas instead of being inset by one
		// pixel.
		mAtlasMap.put(20, new AtlasData("focus_10", new Rect(320,402,549,631), false, new Rect(0,0,229,229), new Point(229,229),mSize));
		// The block is 209 by 269 (727 to 936, 2 to 271). It lands at (46,16) in a 300 by 300
		// canvas, so 45 pixels stay empty on the right (300 minus 255) and 15 at the bottom (300
		// minus 285).
		mAtlasMap.put(21, new AtlasData("help_panorama_indicator", new Rect(727,2,936,271), true, new Rect(46,16,255,285), new Point(300,300),mSize));
		// This is the largest canvas in the table, 656 by 666. Only a 313 by 395 block is stored,
		// at atlas (2,402,315,797). The second Rect (222,144,535,539) puts that block 222 pixels
		// from the left and 144 from the top, so most of the canvas has no pixels in the atlas.
		mAtlasMap.put(22, new AtlasData("help_touch_anywhere_port", new Rect(2,402,315,797), true, new Rect(222,144,535,539), new Point(656,666),mSize));
		mAtlasMap.put(23, new AtlasData("hold_steady_ring", new Rect(360,1527,480,1646), true, new Rect(0,1,120,120), new Point(120,120),mSize));
		mAtlasMap.put(24, new AtlasData("ic_add_contact", new Rect(452,1924,498,1958), true, new Rect(1,7,47,41), new Point(48,48),mSize));
		mAtlasMap.put(25, new AtlasData("ic_arrow_back", new Rect(908,1791,942,1825), true, new Rect(7,7,41,41), new Point(48,48),mSize));
		// Horizontal and vertical trims can differ. Here a 30 by 38 block is inset 9 pixels across
		// and 5 down in a 48 by 48 canvas, giving margins of 9 left, 9 right, 5 top and 5 bottom.
		mAtlasMap.put(26, new AtlasData("ic_auto_normal_57dp", new Rect(888,951,953,1010), true, new Rect(25,28,90,87), new Point(114,114),mSize));
		mAtlasMap.put(27, new AtlasData("ic_auto_selected_57dp", new Rect(469,1215,561,1298), true, new Rect(11,13,103,96), new Point(114,114),mSize));
		mAtlasMap.put(28, new AtlasData("ic_backlight_portrait_normal_57dp", new Rect(780,748,855,822), true, new Rect(18,19,93,93), new Point(114,114),mSize));
		mAtlasMap.put(29, new AtlasData("ic_backlight_portrait_selected_57dp", new Rect(670,720,775,823), true, new Rect(4,5,109,108), new Point(114,114),mSize));
		mAtlasMap.put(30, new AtlasData("ic_beauty", new Rect(590,1807,641,1863), true, new Rect(2,0,53,56), new Point(56,56),mSize));
		mAtlasMap.put(31, new AtlasData("ic_brightness_bar", new Rect(721,1505,777,1561), false, new Rect(0,0,56,56), new Point(56,56),mSize));
		mAtlasMap.put(32, new AtlasData("ic_brightness_bar_active", new Rect(651,1611,707,1667), false, new Rect(0,0,56,56), new Point(56,56),mSize));
		mAtlasMap.put(33, new AtlasData("ic_calendar", new Rect(912,554,952,598), true, new Rect(4,2,44,46), new Point(48,48),mSize));
		// A small canvas of 30 by 30. The 19 by 28 block (879 to 898, 1527 to 1555) sits at (5,1),
		// which leaves 6 pixels on the right and 1 at the bottom.
		mAtlasMap.put(34, new AtlasData("ic_call", new Rect(753,1566,791,1604), true, new Rect(5,5,43,43), new Point(48,48),mSize));
		mAtlasMap.put(35, new AtlasData("ic_camera_select", new Rect(907,1392,953,1434), true, new Rect(1,4,47,46), new Point(48,48),mSize));
		mAtlasMap.put(36, new AtlasData("ic_camera_switch", new Rect(417,1651,480,1710), true, new Rect(1,0,64,59), new Point(64,64),mSize));
		mAtlasMap.put(37, new AtlasData("ic_camera_switch_tap", new Rect(626,1920,669,1958), true, new Rect(10,11,53,49), new Point(64,64),mSize));
		mAtlasMap.put(38, new AtlasData("ic_connect_wifi", new Rect(492,1813,538,1847), true, new Rect(1,7,47,41), new Point(48,48),mSize));
		mAtlasMap.put(39, new AtlasData("ic_copy", new Rect(275,802,315,848), true, new Rect(3,1,43,47), new Point(48,48),mSize));
		mAtlasMap.put(40, new AtlasData("ic_day_landscape_normal_57dp", new Rect(485,1613,561,1678), true, new Rect(19,22,95,87), new Point(114,114),mSize));
		mAtlasMap.put(41, new AtlasData("ic_day_landscape_selected_57dp", new Rect(784,651,891,743), true, new Rect(6,6,113,98), new Point(114,114),mSize));
		mAtlasMap.put(42, new AtlasData("ic_delete", new Rect(868,1865,898,1903), true, new Rect(9,5,39,43), new Point(48,48),mSize));
		mAtlasMap.put(43, new AtlasData("ic_done", new Rect(581,1210,619,1239), true, new Rect(5,10,43,39), new Point(48,48),mSize));
		mAtlasMap.put(44, new AtlasData("ic_email", new Rect(543,1813,585,1847), true, new Rect(3,7,45,41), new Point(48,48),mSize));
		mAtlasMap.put(45, new AtlasData("ic_focus_lock", new Rect(712,1665,760,1713), false, new Rect(0,0,48,48), new Point(48,48),mSize));
		mAtlasMap.put(46, new AtlasData("ic_focus_lock_green", new Rect(650,1562,694,1606), false, new Rect(0,0,44,44), new Point(44,44),mSize));
		mAtlasMap.put(47, new AtlasData("ic_focus_touch", new Rect(843,1052,877,1100), true, new Rect(7,0,41,48), new Point(48,48),mSize));
		mAtlasMap.put(48, new AtlasData("ic_geo_tag", new Rect(674,1908,708,1954), true, new Rect(7,1,41,47), new Point(48,48),mSize));
		mAtlasMap.put(49, new AtlasData("ic_hassalblad_normal_24dp", new Rect(354,1733,396,1766), true, new Rect(3,7,45,40), new Point(48,48),mSize));
		mAtlasMap.put(50, new AtlasData("ic_indication_night_mode", new Rect(879,1527,898,1555), true, new Rect(5,1,24,29), new Point(30,30),mSize));
		// This entry and entry 66 share a name stem and an 80 by 80 canvas, but their heights
		// differ by one pixel: 66 at 1540 to 1606 and 67 at 1611 to 1676. Their second Rects
		// differ the same way, (0,7,80,73) against (0,7,80,72), so each pair of rects stays
		// consistent on its own.
		mAtlasMap.put(51, new AtlasData("ic_iso", new Rect(907,1482,953,1505), true, new Rect(1,12,47,35), new Point(48,48),mSize));
		mAtlasMap.put(52, new AtlasData("ic_lens", new Rect(839,1112,884,1157), true, new Rect(2,2,47,47), new Point(48,48),mSize));
		mAtlasMap.put(53, new AtlasData("ic_lens_active", new Rect(894,1607,937,1649), true, new Rect(11,11,54,53), new Point(64,64),mSize));
		mAtlasMap.put(54, new AtlasData("ic_location", new Rect(655,1064,685,1106), true, new Rect(9,3,39,45), new Point(48,48),mSize));
		mAtlasMap.put(55, new AtlasData("ic_low_light", new Rect(907,1339,953,1387), true, new Rect(1,0,47,48), new Point(48,48),mSize));
		mAtlasMap.put(56, new AtlasData("ic_mode_360_mod_selected", new Rect(581,1125,651,1205), true, new Rect(5,0,75,80), new Point(80,80),mSize));
		mAtlasMap.put(57, new AtlasData("ic_mode_360_mod_unselected", new Rect(457,1388,527,1468), true, new Rect(5,0,75,80), new Point(80,80),mSize));
		mAtlasMap.put(58, new AtlasData("ic_mode_front_selected", new Rect(532,1388,588,1468), true, new Rect(12,0,68,80), new Point(80,80),mSize));
		mAtlasMap.put(59, new AtlasData("ic_mode_front_unselected", new Rect(554,1303,610,1383), true, new Rect(12,0,68,80), new Point(80,80),mSize));
		mAtlasMap.put(60, new AtlasData("ic_mode_group_selfie", new Rect(570,1064,650,1120), true, new Rect(0,12,80,68), new Point(80,80),mSize));
		mAtlasMap.put(61, new AtlasData("ic_mode_group_selfie_active", new Rect(504,1473,584,1529), true, new Rect(0,12,80,68), new Point(80,80),mSize));
		mAtlasMap.put(62, new AtlasData("ic_mode_live", new Rect(377,1890,447,1961), true, new Rect(5,5,75,76), new Point(80,80),mSize));
		mAtlasMap.put(63, new AtlasData("ic_mode_live_active", new Rect(417,1779,487,1850), true, new Rect(5,5,75,76), new Point(80,80),mSize));
		mAtlasMap.put(64, new AtlasData("ic_mode_live_active_slider", new Rect(656,1180,714,1239), true, new Rect(3,3,61,62), new Point(64,64),mSize));
		mAtlasMap.put(65, new AtlasData("ic_mode_live_slider", new Rect(694,1244,752,1303), true, new Rect(3,3,61,62), new Point(64,64),mSize));
		mAtlasMap.put(66, new AtlasData("ic_mode_live_youtube", new Rect(565,1540,645,1606), true, new Rect(0,7,80,73), new Point(80,80),mSize));
		mAtlasMap.put(67, new AtlasData("ic_mode_live_youtube_active", new Rect(566,1611,646,1676), true, new Rect(0,7,80,72), new Point(80,80),mSize));
		mAtlasMap.put(68, new AtlasData("ic_mode_live_youtube_active_slider", new Rect(774,1052,838,1107), true, new Rect(0,4,64,59), new Point(64,64),mSize));
		mAtlasMap.put(69, new AtlasData("ic_mode_live_youtube_slider", new Rect(770,1112,834,1167), true, new Rect(0,4,64,59), new Point(64,64),mSize));
		mAtlasMap.put(70, new AtlasData("ic_mode_pano", new Rect(485,1683,565,1739), true, new Rect(0,12,80,68), new Point(80,80),mSize));
		mAtlasMap.put(71, new AtlasData("ic_mode_pano_active", new Rect(561,1746,639,1802), true, new Rect(1,12,79,68), new Point(80,80),mSize));
		mAtlasMap.put(72, new AtlasData("ic_mode_pano_active_slider", new Rect(889,1129,953,1177), true, new Rect(0,8,64,56), new Point(64,64),mSize));
		mAtlasMap.put(73, new AtlasData("ic_mode_pano_slider", new Rect(889,1235,953,1282), true, new Rect(0,8,64,55), new Point(64,64),mSize));
		mAtlasMap.put(74, new AtlasData("ic_mode_rear_selected", new Rect(593,1388,649,1468), true, new Rect(12,0,68,80), new Point(80,80),mSize));
		mAtlasMap.put(75, new AtlasData("ic_mode_rear_unselected", new Rect(896,651,952,731), true, new Rect(12,0,68,80), new Point(80,80),mSize));
		mAtlasMap.put(76, new AtlasData("ic_mode_slider_group_selfie", new Rect(889,1287,953,1334), true, new Rect(0,8,64,55), new Point(64,64),mSize));
		mAtlasMap.put(77, new AtlasData("ic_mode_slider_group_selfie_selected", new Rect(889,1182,953,1230), true, new Rect(0,8,64,56), new Point(64,64),mSize));
		mAtlasMap.put(78, new AtlasData("ic_mode_slider_modes", new Rect(899,892,953,946), true, new Rect(5,5,59,59), new Point(64,64),mSize));
		mAtlasMap.put(79, new AtlasData("ic_mode_slider_modes_selected", new Rect(566,1244,620,1298), true, new Rect(5,5,59,59), new Point(64,64),mSize));
		mAtlasMap.put(80, new AtlasData("ic_mode_slider_photo", new Rect(417,1715,480,1774), true, new Rect(1,0,64,59), new Point(64,64),mSize));
		mAtlasMap.put(81, new AtlasData("ic_mode_slider_photo_selected", new Rect(783,1373,846,1431), true, new Rect(1,1,64,59), new Point(64,64),mSize));
		mAtlasMap.put(82, new AtlasData("ic_mode_slider_video", new Rect(585,1868,645,1915), true, new Rect(2,8,62,55), new Point(64,64),mSize));
		// The unflagged form again. The 60 by 47 block (656 to 716, 1510 to 1557) would need the
		// flag and an offset to sit in a 64 by 64 canvas. That is why the flag is true here and
		// the second Rect (2,8,62,55) carries the inset.
		mAtlasMap.put(83, new AtlasData("ic_mode_slider_video_selected", new Rect(656,1510,716,1557), true, new Rect(2,8,62,55), new Point(64,64),mSize));
		mAtlasMap.put(84, new AtlasData("ic_mode_slowmo", new Rect(860,748,935,822), true, new Rect(3,3,78,77), new Point(80,80),mSize));
		mAtlasMap.put(85, new AtlasData("ic_mode_slowmo_active", new Rect(485,1534,560,1608), true, new Rect(3,3,78,77), new Point(80,80),mSize));
		mAtlasMap.put(86, new AtlasData("ic_mode_slowmo_active_slider", new Rect(682,1308,744,1368), true, new Rect(1,2,63,62), new Point(64,64),mSize));
		mAtlasMap.put(87, new AtlasData("ic_mode_slowmo_slider", new Rect(757,1241,819,1302), true, new Rect(1,1,63,62), new Point(64,64),mSize));
		mAtlasMap.put(88, new AtlasData("ic_night_landscape_normal_57dp", new Rect(570,1681,646,1741), true, new Rect(19,27,95,87), new Point(114,114),mSize));
		mAtlasMap.put(89, new AtlasData("ic_night_landscape_selected_57dp", new Rect(469,1125,576,1210), true, new Rect(6,13,113,98), new Point(114,114),mSize));
		mAtlasMap.put(90, new AtlasData("ic_night_portrait_normal_57dp", new Rect(298,1890,372,1961), true, new Rect(19,22,93,93), new Point(114,114),mSize));
		mAtlasMap.put(91, new AtlasData("ic_night_portrait_selected_57dp", new Rect(690,945,793,1045), true, new Rect(6,8,109,108), new Point(114,114),mSize));
		mAtlasMap.put(92, new AtlasData("ic_oobe_check_off", new Rect(252,1922,291,1960), true, new Rect(4,5,43,43), new Point(48,48),mSize));
		mAtlasMap.put(93, new AtlasData("ic_oobe_check_on", new Rect(796,1565,835,1603), true, new Rect(4,5,43,43), new Point(48,48),mSize));
		mAtlasMap.put(94, new AtlasData("ic_oobe_radio_off", new Rect(894,1654,937,1696), true, new Rect(2,3,45,45), new Point(48,48),mSize));
		mAtlasMap.put(95, new AtlasData("ic_oobe_radio_on", new Rect(765,1709,808,1751), true, new Rect(2,3,45,45), new Point(48,48),mSize));
		mAtlasMap.put(96, new AtlasData("ic_play", new Rect(743,1770,767,1800), true, new Rect(15,9,39,39), new Point(48,48),mSize));
		mAtlasMap.put(97, new AtlasData("ic_print", new Rect(894,1701,936,1739), true, new Rect(3,5,45,43), new Point(48,48),mSize));
		mAtlasMap.put(98, new AtlasData("ic_pro_fold", new Rect(698,1805,732,1851), true, new Rect(16,12,50,58), new Point(68,68),mSize));
		// One of the smallest unflagged entries. A 20 by 20 block at (898,1937) fills a 20 by 20
		// canvas exactly.
		mAtlasMap.put(99, new AtlasData("ic_pro_mf_start", new Rect(898,1937,918,1957), false, new Rect(0,0,20,20), new Point(20,20),mSize));
		mAtlasMap.put(100, new AtlasData("ic_quickdraw", new Rect(712,1718,760,1765), true, new Rect(0,0,48,47), new Point(48,48),mSize));
		// A very flat block. The 48 by 20 region (782 to 830, 1540 to 1560) keeps the full width
		// of its 48 by 48 canvas, so only the vertical offset 14 is non-zero, with 14 pixels left
		// below (48 minus 34).
		mAtlasMap.put(101, new AtlasData("ic_raw", new Rect(782,1540,830,1560), true, new Rect(0,14,48,34), new Point(48,48),mSize));
		mAtlasMap.put(102, new AtlasData("ic_recording_pause", new Rect(855,1429,902,1479), true, new Rect(9,7,56,57), new Point(64,64),mSize));
		mAtlasMap.put(103, new AtlasData("ic_recording_pause_tap", new Rect(712,1770,738,1800), true, new Rect(19,17,45,47), new Point(64,64),mSize));
		mAtlasMap.put(104, new AtlasData("ic_recording_photo", new Rect(615,1307,677,1369), true, new Rect(1,1,63,63), new Point(64,64),mSize));
		mAtlasMap.put(105, new AtlasData("ic_recording_photo_tap", new Rect(888,1560,932,1602), true, new Rect(10,11,54,53), new Point(64,64),mSize));
		mAtlasMap.put(106, new AtlasData("ic_recording_play", new Rect(768,1609,810,1657), true, new Rect(13,8,55,56), new Point(64,64),mSize));
		mAtlasMap.put(107, new AtlasData("ic_recording_play_tap", new Rect(903,1867,927,1897), true, new Rect(23,17,47,47), new Point(64,64),mSize));
		mAtlasMap.put(108, new AtlasData("ic_search", new Rect(2,1924,39,1961), true, new Rect(5,5,42,42), new Point(48,48),mSize));
		mAtlasMap.put(109, new AtlasData("ic_settings", new Rect(452,1855,516,1919), false, new Rect(0,0,64,64), new Point(64,64),mSize));
		mAtlasMap.put(110, new AtlasData("ic_settings_active", new Rect(492,1744,556,1808), false, new Rect(0,0,64,64), new Point(64,64),mSize));
		mAtlasMap.put(111, new AtlasData("ic_settings_google_lens", new Rect(772,1756,815,1798), true, new Rect(3,3,46,45), new Point(48,48),mSize));
		mAtlasMap.put(112, new AtlasData("ic_settings_grid", new Rect(768,1662,810,1704), true, new Rect(3,3,45,45), new Point(48,48),mSize));
		mAtlasMap.put(113, new AtlasData("ic_settings_hasselblad", new Rect(864,1937,893,1959), true, new Rect(1,5,30,27), new Point(32,32),mSize));
		mAtlasMap.put(114, new AtlasData("ic_settings_location", new Rect(813,1709,843,1751), true, new Rect(9,3,39,45), new Point(48,48),mSize));
		mAtlasMap.put(115, new AtlasData("ic_settings_postcap_review", new Rect(840,1560,883,1603), true, new Rect(3,2,46,45), new Point(48,48),mSize));
		mAtlasMap.put(116, new AtlasData("ic_settings_power_btn", new Rect(784,1803,818,1845), true, new Rect(11,3,45,45), new Point(48,48),mSize));
		mAtlasMap.put(117, new AtlasData("ic_settings_selfie_mirror", new Rect(815,1660,846,1702), true, new Rect(9,3,40,45), new Point(48,48),mSize));
		mAtlasMap.put(118, new AtlasData("ic_settings_size_photo", new Rect(907,1439,953,1477), true, new Rect(1,5,47,43), new Point(48,48),mSize));
		mAtlasMap.put(119, new AtlasData("ic_settings_size_slowmo", new Rect(820,1756,862,1798), true, new Rect(3,3,45,45), new Point(48,48),mSize));
		mAtlasMap.put(120, new AtlasData("ic_settings_size_video", new Rect(855,1484,902,1522), true, new Rect(0,5,47,43), new Point(48,48),mSize));
		mAtlasMap.put(121, new AtlasData("ic_settings_sound", new Rect(851,1704,889,1742), true, new Rect(5,5,43,43), new Point(48,48),mSize));
		mAtlasMap.put(122, new AtlasData("ic_settings_storage", new Rect(867,1747,901,1789), true, new Rect(7,3,41,45), new Point(48,48),mSize));
		mAtlasMap.put(123, new AtlasData("ic_settings_tap_anywhere", new Rect(870,1794,903,1832), true, new Rect(8,5,41,43), new Point(48,48),mSize));
		mAtlasMap.put(124, new AtlasData("ic_settings_twist", new Rect(815,1608,846,1655), true, new Rect(12,0,43,47), new Point(48,48),mSize));
		mAtlasMap.put(125, new AtlasData("ic_settings_zoom_digital", new Rect(44,1924,81,1961), true, new Rect(5,5,42,42), new Point(48,48),mSize));
		mAtlasMap.put(126, new AtlasData("ic_share", new Rect(851,1657,889,1699), true, new Rect(5,3,43,45), new Point(48,48),mSize));
		mAtlasMap.put(127, new AtlasData("ic_shutter_sound", new Rect(650,1857,698,1903), true, new Rect(0,1,48,47), new Point(48,48),mSize));
		mAtlasMap.put(128, new AtlasData("ic_side_bar_exp", new Rect(851,1373,902,1424), true, new Rect(8,9,59,60), new Point(68,68),mSize));
		mAtlasMap.put(129, new AtlasData("ic_side_bar_iso", new Rect(198,1922,247,1960), true, new Rect(10,16,59,54), new Point(68,68),mSize));
		mAtlasMap.put(130, new AtlasData("ic_side_bar_mf", new Rect(712,1609,763,1660), true, new Rect(8,9,59,60), new Point(68,68),mSize));
		mAtlasMap.put(131, new AtlasData("ic_side_bar_shutter", new Rect(651,1672,707,1728), true, new Rect(6,6,62,62), new Point(68,68),mSize));
		mAtlasMap.put(132, new AtlasData("ic_side_bar_wb", new Rect(699,1566,748,1604), true, new Rect(10,16,59,54), new Point(68,68),mSize));
		mAtlasMap.put(133, new AtlasData("ic_sms", new Rect(823,1803,865,1845), true, new Rect(3,3,45,45), new Point(48,48),mSize));
		mAtlasMap.put(134, new AtlasData("ic_sports_normal_57dp", new Rect(354,1652,412,1728), true, new Rect(28,19,86,95), new Point(114,114),mSize));
		mAtlasMap.put(135, new AtlasData("ic_sports_selected_57dp", new Rect(852,276,933,383), true, new Rect(11,5,92,112), new Point(114,114),mSize));
		mAtlasMap.put(136, new AtlasData("ic_storage", new Rect(703,1856,741,1902), true, new Rect(5,1,43,47), new Point(48,48),mSize));
		// A tall unflagged region of 83 by 166 (485 to 568, 869 to 1035). The canvas Point is the
		// same non-square 83 by 166, so no padding is added.
		mAtlasMap.put(137, new AtlasData("ic_sw_flash_mask", new Rect(485,869,568,1035), false, new Rect(0,0,83,166), new Point(83,166),mSize));
		mAtlasMap.put(138, new AtlasData("ic_topbar_antishake_off", new Rect(749,1309,805,1368), true, new Rect(4,4,60,63), new Point(64,64),mSize));
		mAtlasMap.put(139, new AtlasData("ic_topbar_antishake_off_selected", new Rect(912,603,952,644), true, new Rect(12,13,52,54), new Point(64,64),mSize));
		mAtlasMap.put(140, new AtlasData("ic_topbar_antishake_on", new Rect(625,1244,689,1302), true, new Rect(0,4,64,62), new Point(64,64),mSize));
		mAtlasMap.put(141, new AtlasData("ic_topbar_antishake_on_selected", new Rect(788,1497,837,1535), true, new Rect(7,13,56,51), new Point(64,64),mSize));
		mAtlasMap.put(142, new AtlasData("ic_topbar_auto", new Rect(720,1441,783,1500), true, new Rect(1,1,64,60), new Point(64,64),mSize));
		mAtlasMap.put(143, new AtlasData("ic_topbar_auto_selected", new Rect(820,1850,863,1888), true, new Rect(10,11,53,49), new Point(64,64),mSize));
		mAtlasMap.put(144, new AtlasData("ic_topbar_beautify_auto", new Rect(798,984,862,1047), true, new Rect(0,0,64,63), new Point(64,64),mSize));
		mAtlasMap.put(145, new AtlasData("ic_topbar_beautify_auto_selected", new Rect(765,1907,812,1952), true, new Rect(8,9,55,54), new Point(64,64),mSize));
		mAtlasMap.put(146, new AtlasData("ic_topbar_beautify_manual", new Rect(656,1111,714,1175), true, new Rect(3,0,61,64), new Point(64,64),mSize));
		mAtlasMap.put(147, new AtlasData("ic_topbar_beautify_manual_selected", new Rect(457,1473,499,1522), true, new Rect(11,8,53,57), new Point(64,64),mSize));
		mAtlasMap.put(148, new AtlasData("ic_topbar_beautify_off", new Rect(719,1172,783,1236), false, new Rect(0,0,64,64), new Point(64,64),mSize));
		mAtlasMap.put(149, new AtlasData("ic_topbar_beautify_off_selected", new Rect(713,1907,760,1953), true, new Rect(8,9,55,55), new Point(64,64),mSize));
		mAtlasMap.put(150, new AtlasData("ic_topbar_flash_auto", new Rect(824,1241,884,1304), true, new Rect(2,0,62,63), new Point(64,64),mSize));
		mAtlasMap.put(151, new AtlasData("ic_topbar_flash_auto_active", new Rect(654,1374,714,1437), true, new Rect(3,0,63,63), new Point(64,64),mSize));
		mAtlasMap.put(152, new AtlasData("ic_topbar_flash_auto_selected", new Rect(912,505,953,549), true, new Rect(13,11,54,55), new Point(64,64),mSize));
		mAtlasMap.put(153, new AtlasData("ic_topbar_flash_off", new Rect(899,827,953,887), true, new Rect(2,0,56,60), new Point(64,64),mSize));
		mAtlasMap.put(154, new AtlasData("ic_topbar_flash_off_selected", new Rect(906,1744,942,1786), true, new Rect(11,11,47,53), new Point(64,64),mSize));
		mAtlasMap.put(155, new AtlasData("ic_topbar_flash_on", new Rect(912,388,953,449), true, new Rect(11,0,52,61), new Point(64,64),mSize));
		mAtlasMap.put(156, new AtlasData("ic_topbar_flash_on_selected", new Rect(644,1758,666,1800), true, new Rect(21,11,43,53), new Point(64,64),mSize));
		mAtlasMap.put(157, new AtlasData("ic_topbar_hdr_auto", new Rect(889,1015,953,1067), true, new Rect(0,0,64,52), new Point(64,64),mSize));
		mAtlasMap.put(158, new AtlasData("ic_topbar_hdr_auto_active", new Rect(889,1072,953,1124), true, new Rect(0,0,64,52), new Point(64,64),mSize));
		mAtlasMap.put(159, new AtlasData("ic_topbar_hdr_auto_selected", new Rect(86,1924,132,1958), true, new Rect(11,8,57,42), new Point(64,64),mSize));
		// The canvas is not square: the Point is 46 by 15. The 39 by 15 block uses the full
		// height, so the second Rect (3,0,42,15) only shifts it 3 pixels across, leaving 4 on the
		// right.
		mAtlasMap.put(160, new AtlasData("ic_topbar_hdr_off", new Rect(788,1436,850,1492), true, new Rect(1,5,63,61), new Point(64,64),mSize));
		mAtlasMap.put(161, new AtlasData("ic_topbar_hdr_off_selected", new Rect(151,1922,193,1961), true, new Rect(11,14,53,53), new Point(64,64),mSize));
		mAtlasMap.put(162, new AtlasData("ic_topbar_hdr_on", new Rect(521,1921,583,1961), true, new Rect(1,12,63,52), new Point(64,64),mSize));
		mAtlasMap.put(163, new AtlasData("ic_topbar_hdr_on_selected", new Rect(817,1936,859,1956), true, new Rect(11,22,53,42), new Point(64,64),mSize));
		mAtlasMap.put(164, new AtlasData("ic_topbar_manual", new Rect(810,1309,873,1368), true, new Rect(1,1,64,60), new Point(64,64),mSize));
		mAtlasMap.put(165, new AtlasData("ic_topbar_manual_selected", new Rect(820,1893,863,1931), true, new Rect(10,11,53,49), new Point(64,64),mSize));
		mAtlasMap.put(166, new AtlasData("ic_topbar_timer_3s", new Rect(719,1373,778,1436), true, new Rect(2,0,61,63), new Point(64,64),mSize));
		mAtlasMap.put(167, new AtlasData("ic_topbar_timer_3s_selected", new Rect(851,1608,889,1652), true, new Rect(13,9,51,53), new Point(64,64),mSize));
		// The widest region, 720 by 395 at the atlas origin corner (2,2,722,397). It sits 50
		// pixels down in a 720 by 520 canvas and keeps the full width, so the second Rect runs
		// from (0,50) to (720,445) and 75 rows stay empty below.
		mAtlasMap.put(168, new AtlasData("ic_topbar_timer_10s", new Rect(656,1442,715,1505), true, new Rect(2,0,61,63), new Point(64,64),mSize));
		// The smallest block in the table, 7 by 10 (308 to 315, 1339 to 1349). The second Rect
		// (11,19,18,29) places it low in its 30 by 30 canvas: 19 rows are empty above it and 1
		// below.
		mAtlasMap.put(169, new AtlasData("ic_topbar_timer_10s_selected", new Rect(777,1856,815,1900), true, new Rect(13,9,51,53), new Point(64,64),mSize));
		mAtlasMap.put(170, new AtlasData("ic_topbar_timer_off", new Rect(788,1172,847,1236), true, new Rect(2,0,61,64), new Point(64,64),mSize));
		mAtlasMap.put(171, new AtlasData("ic_topbar_timer_off_selected", new Rect(912,454,953,500), true, new Rect(10,9,51,55), new Point(64,64),mSize));
		mAtlasMap.put(172, new AtlasData("ic_topbar_torch_off", new Rect(521,1852,580,1916), true, new Rect(1,0,60,64), new Point(64,64),mSize));
		mAtlasMap.put(173, new AtlasData("ic_topbar_torch_off_selected", new Rect(737,1805,779,1851), true, new Rect(10,9,52,55), new Point(64,64),mSize));
		mAtlasMap.put(174, new AtlasData("ic_topbar_torch_on", new Rect(719,1103,765,1167), true, new Rect(9,0,55,64), new Point(64,64),mSize));
		mAtlasMap.put(175, new AtlasData("ic_topbar_torch_on_selected", new Rect(746,1856,772,1902), true, new Rect(19,9,45,55), new Point(64,64),mSize));
		mAtlasMap.put(176, new AtlasData("ic_wb_auto", new Rect(835,1540,874,1555), true, new Rect(3,0,42,15), new Point(46,15),mSize));
		mAtlasMap.put(177, new AtlasData("ic_wb_cloud", new Rect(932,1892,952,1908), true, new Rect(0,2,20,18), new Point(20,20),mSize));
		mAtlasMap.put(178, new AtlasData("ic_wb_filament_lamp", new Rect(932,1867,952,1887), false, new Rect(0,0,20,20), new Point(20,20),mSize));
		mAtlasMap.put(179, new AtlasData("ic_wb_fluorescent", new Rect(651,1733,669,1753), true, new Rect(1,0,19,20), new Point(20,20),mSize));
		mAtlasMap.put(180, new AtlasData("ic_wb_sun", new Rect(878,1339,898,1359), false, new Rect(0,0,20,20), new Point(20,20),mSize));
		mAtlasMap.put(181, new AtlasData("ic_weblink", new Rect(870,1837,912,1860), true, new Rect(3,12,45,35), new Point(48,48),mSize));
		mAtlasMap.put(182, new AtlasData("img_gallery_empty", new Rect(469,1303,549,1383), false, new Rect(0,0,80,80), new Point(80,80),mSize));
		// Shares the 268 by 268 canvas size with entry 19. Here the atlas block fills that canvas
		// completely, while entry 19 stores only a 205 by 206 part of it.
		mAtlasMap.put(183, new AtlasData("img_sample_modes_menu", new Rect(235,1080,315,1334), true, new Rect(64,137,144,391), new Point(208,528),mSize));
		// The canvas is 224 by 224, and the stored 140 by 72 block sits at (42,85). That leaves 42
		// pixels on the right (224 minus 182) and 67 at the bottom (224 minus 157).
		mAtlasMap.put(184, new AtlasData("img_tutorial_promode", new Rect(2,2,722,397), true, new Rect(0,50,720,445), new Point(720,520),mSize));
		// A 68 by 167 block in a 224 by 225 canvas, positioned at (78,30). Its companion entry 200
		// uses a 224 by 224 canvas, so the two canvases differ by one row.
		mAtlasMap.put(185, new AtlasData("ind_flash_1", new Rect(308,1339,315,1349), true, new Rect(11,19,18,29), new Point(30,30),mSize));
		mAtlasMap.put(186, new AtlasData("ind_flash_2", new Rect(938,315,952,330), true, new Rect(7,14,21,29), new Point(30,30),mSize));
		// The five shutter frames share a 229 by 229 canvas. The regions in this column are spaced
		// by 5 between one bottom edge and the next top edge: this block ends at 1537 and entry
		// 204 starts at 1542.
		mAtlasMap.put(187, new AtlasData("ind_flash_3", new Rect(937,1560,953,1583), true, new Rect(7,6,23,29), new Point(30,30),mSize));
		mAtlasMap.put(188, new AtlasData("ind_flash_4", new Rect(867,984,883,1012), true, new Rect(7,1,23,29), new Point(30,30),mSize));
		mAtlasMap.put(189, new AtlasData("ind_scene_auto", new Rect(624,1210,650,1234), true, new Rect(2,2,28,26), new Point(30,30),mSize));
		// Unlike the other shutter frames, this block is 228 by 229 (1075 to 1304) rather than 228
		// by 228. Its second Rect (1,0,229,229) starts at row 0 so that it still ends at the
		// canvas edge.
		mAtlasMap.put(190, new AtlasData("ind_scene_backlight", new Rect(417,1855,447,1885), false, new Rect(0,0,30,30), new Point(30,30),mSize));
		mAtlasMap.put(191, new AtlasData("ind_scene_day_landscape", new Rect(852,1209,882,1235), true, new Rect(0,1,30,27), new Point(30,30),mSize));
		mAtlasMap.put(192, new AtlasData("ind_scene_night_landscape", new Rect(868,1908,898,1932), true, new Rect(0,3,30,27), new Point(30,30),mSize));
		mAtlasMap.put(193, new AtlasData("ind_scene_night_portrait", new Rect(671,1771,701,1800), true, new Rect(0,1,30,30), new Point(30,30),mSize));
		mAtlasMap.put(194, new AtlasData("ind_scene_sport_mode", new Rect(903,1902,926,1932), true, new Rect(2,0,25,30), new Point(30,30),mSize));
		mAtlasMap.put(195, new AtlasData("pic_bw_jpeg_57dp", new Rect(235,1652,349,1766), false, new Rect(0,0,114,114), new Point(114,114),mSize));
		mAtlasMap.put(196, new AtlasData("pic_color_jpeg_57dp", new Rect(298,1771,412,1885), false, new Rect(0,0,114,114), new Point(114,114),mSize));
		// Keys run from 1 to 213 without gaps or repeats, so no key is written twice. Entries
		// follow name order with numbers compared by value, for example ic_topbar_timer_3s at key
		// 166 before ic_topbar_timer_10s at key 168. Inserting a new name in sorted position would
		// shift every later key, and any caller holding a numeric key would then get a different
		// image.
		mAtlasMap.put(197, new AtlasData("placeholder_empty", new Rect(151,1775,293,1917), false, new Rect(0,0,142,142), new Point(142,142),mSize));
		mAtlasMap.put(198, new AtlasData("placeholder_locked", new Rect(807,827,894,927), false, new Rect(0,0,87,100), new Point(87,100),mSize));
		mAtlasMap.put(199, new AtlasData("rec_overlay", new Rect(2,802,270,1070), false, new Rect(0,0,268,268), new Point(268,268),mSize));
		mAtlasMap.put(200, new AtlasData("rotate_360_arrows", new Rect(554,635,694,707), true, new Rect(42,85,182,157), new Point(224,224),mSize));
		// The two canvases in this pair differ in height: the Point here is 224 by 225, while
		// entry 200 uses 224 by 224.
		mAtlasMap.put(201, new AtlasData("rotate_360_device", new Rect(235,1339,303,1506), true, new Rect(78,30,146,197), new Point(224,225),mSize));
		mAtlasMap.put(202, new AtlasData("scan_corner", new Rect(646,1805,693,1852), true, new Rect(0,0,47,47), new Point(48,48),mSize));
		mAtlasMap.put(203, new AtlasData("shutter_1", new Rect(2,1309,230,1537), true, new Rect(1,1,229,229), new Point(229,229),mSize));
		mAtlasMap.put(204, new AtlasData("shutter_2", new Rect(2,1542,230,1770), true, new Rect(1,1,229,229), new Point(229,229),mSize));
		mAtlasMap.put(205, new AtlasData("shutter_3", new Rect(554,402,782,630), true, new Rect(1,1,229,229), new Point(229,229),mSize));
		mAtlasMap.put(206, new AtlasData("shutter_4", new Rect(2,1075,230,1304), true, new Rect(1,0,229,229), new Point(229,229),mSize));
		mAtlasMap.put(207, new AtlasData("shutter_5", new Rect(320,636,548,864), true, new Rect(1,1,229,229), new Point(229,229),mSize));
		mAtlasMap.put(208, new AtlasData("spinner_white_16", new Rect(917,1830,949,1862), false, new Rect(0,0,32,32), new Point(32,32),mSize));
		// Entries 209 and 210 share a 112 by 96 canvas, but their stored blocks differ. This one
		// is 76 by 47 at (16,25); entry 210 is 79 by 48 at (17,25). Code that swaps one for the
		// other must use each entry's own second Rect rather than assume the same placement.
		mAtlasMap.put(209, new AtlasData("switch_off", new Rect(807,932,883,979), true, new Rect(16,25,92,72), new Point(112,96),mSize));
		mAtlasMap.put(210, new AtlasData("switch_on", new Rect(690,1050,769,1098), true, new Rect(17,25,96,73), new Point(112,96),mSize));
		mAtlasMap.put(211, new AtlasData("vf_minimap", new Rect(588,1920,621,1961), true, new Rect(7,5,40,46), new Point(48,48),mSize));
		mAtlasMap.put(212, new AtlasData("vf_spherical", new Rect(907,1510,952,1555), true, new Rect(1,3,46,48), new Point(48,48),mSize));
		// The last key, 213. A 32 by 42 block is placed at (8,4) in a 48 by 48 canvas, with
		// margins of 8 on both sides and 2 at the bottom.
		mAtlasMap.put(213, new AtlasData("vf_split_screen", new Rect(852,1162,884,1204), true, new Rect(8,4,40,46), new Point(48,48),mSize));
	};
}
