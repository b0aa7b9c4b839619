/*
 * Runnable that, when run, replaces its owner view's car-location task with one built from the
 * four stored coordinates and starts it on the shared executor.
 */
package com.valbevel.androidsvg;

import com.valbevel.utils.AppConfig;

class CarLocationRunnable implements Runnable {
    float posX;
    float posY;
    float targetX;
    float targetY;

    SVGImageView owner;

    @Override
    public void run() {

        owner.carLocationTask = owner.new CarLocationTask(posX, posY, targetX, targetY);
        owner.carLocationTask.executeOnExecutor(AppConfig.executor);

    }
}
