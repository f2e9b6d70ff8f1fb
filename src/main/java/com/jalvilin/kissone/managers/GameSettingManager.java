/*
 * Process-wide holder for the current training plan and game info, shared between screens. The
 * setters and getters store and return the given references as they are. Each getter returns null
 * until its setter has been called.
 */
package com.jalvilin.kissone.managers;

import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.dataModels.KeglTrainInfo;

public class GameSettingManager {
    /**
     * Read by the result screen for the plan type, period and maximum score.
     */
    private KeglTrainInfo trainInfo;
    private GameInfo gameInfo;

    private static volatile GameSettingManager singleton;

    public static GameSettingManager getInstance() {
        if (singleton == null) {
            synchronized (GameSettingManager.class) {
                if (singleton == null) {
                    singleton = new GameSettingManager();
                }
            }
        }
        return singleton;
    }

    public void setTrainInfo(KeglTrainInfo trainInfo) {
        this.trainInfo = trainInfo;
    }

    public KeglTrainInfo getTrainInfo() {
        return trainInfo;
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }

    public GameInfo getGameInfo() {
        return this.gameInfo;
    }
}
