// Stand-in for Minecraft's EditBox (a one-line text field), so the mod runs without the game.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        changeValue(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changeValue(value.substring(0, maxLength));
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    private void changeValue(String text) {
        value = text;
        if (responder != null) responder.accept(text);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int codePoint = event.codepoint();
        if (!isFocused() || !active || !visible) return false;
        // The game accepts any character except control characters and the section sign.
        if (codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        // With no cursor, text is only appended at the end; the game inserts at the cursor and can
        // replace a selection.
        if (value.length() < maxLength) changeValue(value + Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Backspace (GLFW 259) is the only key handled; cursor moves, copy and paste do nothing
        // here.
        if (!isFocused() || !active || !visible || event.key() != 259) return false;
        if (!value.isEmpty()) changeValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        graphics.outline(x, y, width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int textY = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, font.plainSubstrByWidth(hint.getString(), width - 8), x + 4, textY, 0xFF808080, false);
            return;
        }
        String shown = value + (isFocused() ? "_" : "");
        // Keeps the end of a long value in view, where the cursor is.
        int fits = font.plainSubstrByWidth(shown, width - 8).length();
        graphics.text(font, shown.substring(shown.length() - fits), x + 4, textY, 0xFFE0E0E0, false);
    }
}
