/*
 * Makes a compact KFishButton that sizes itself to its text and has a white one-pixel outline
 * around 2 by 8 pixels of padding. It paints its own background, which switches to a separate
 * color while pressed when one is given.
 */
package com.melsatix.s3.ks3.explorer.app.themes.fish;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * 小号的KFishButton, 大小随文字, 按下时可换背景色
 */
public class KFishSmallButton extends KFishButton {

    private Color pressedBackground;

    public KFishSmallButton(String text) {
        super(text);
        // Null sizes make the button report sizes computed from its font, text and border instead
        // of any fixed size.
        setPreferredSize(null);
        setMinimumSize(null);
        setMaximumSize(null);
        setFont(KUiutils.defaultFont);
        // 背景由paintComponent自己画, 按下时不用外观默认的颜色
        setContentAreaFilled(false);
        setOpaque(false);
        setBorder(new CompoundBorder(new LineBorder(Color.WHITE, 1), new EmptyBorder(2, 8, 2, 8)));
    }

    public KFishSmallButton(Color foreground, Color background, Color pressedBackground) {
        this("");
        setForeground(foreground);
        setBackground(background);
        this.pressedBackground = pressedBackground;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Without a pressed color, the normal background stays while pressed.
        boolean pressed = pressedBackground != null && getModel().isPressed();
        g.setColor(pressed ? pressedBackground : getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        // The fill is done first, so the text the superclass draws lands on top of it.
        super.paintComponent(g);
    }
}
