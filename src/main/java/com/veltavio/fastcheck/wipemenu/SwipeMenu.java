package com.veltavio.fastcheck.wipemenu;

/**
 * 列表项侧滑菜单，由 SwipeMenuCreator 填充
 */
public class SwipeMenu {
}
