/*
 * Holds a game role's identity, level, area, VIP level, guild, balance and creation time;
 * DHPlatformPayInfo.setGameUserInfo attaches one to a purchase.
 */
package com.dh.platform.entities;

/**
 * The game's role, as submitRoleInfo gives it.
 */
public class DHPlatformGameUserInfo {

    private int type;
    private String roleName;
    private String roleId;
    private String roleLevel;
    private String areaId;
    private String areaName;
    private String vipLevel;
    private String userGuild;
    private String roleBalance;
    private int roleCreateTime;
}
