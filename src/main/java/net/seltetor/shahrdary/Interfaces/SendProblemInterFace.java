/*
 * Callbacks that report category choices by integer id and deliver a taken picture file.
 */
package net.seltetor.shahrdary.Interfaces;

import java.io.File;

public interface SendProblemInterFace {

    void onCatSelected(int catId);
    void onCatDonedSelected(int catId);
    void onPictureTaken(File picture);
}
