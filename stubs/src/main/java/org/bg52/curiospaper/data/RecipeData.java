// Replacement written for the stand-in server, not the real CuriosPaper: one recipe of a custom item.
package org.bg52.curiospaper.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ingredients are custom item ids or vanilla Material names. SHAPED uses the shape rows and the
 * ingredient chars, SHAPELESS only the ingredient values, SMITHING the base, addition and
 * optional template.
 */
public class RecipeData {

    public enum RecipeType { SHAPED, SHAPELESS, SMITHING }

    private final RecipeType type;
    private final Map<Character, String> ingredients = new LinkedHashMap<>();
    private String[] shape;
    private String baseItem;
    private String additionItem;
    private String templateItem;

    public RecipeData(RecipeType type) {
        this.type = type;
    }

    public RecipeType getType() { return type; }
    public void addIngredient(char key, String ingredient) { ingredients.put(key, ingredient); }
    public Map<Character, String> getIngredients() { return ingredients; }
    public String[] getShape() { return shape; }
    public void setShape(String[] shape) { this.shape = shape; }
    public String getBaseItem() { return baseItem; }
    public void setBaseItem(String baseItem) { this.baseItem = baseItem; }
    public String getAdditionItem() { return additionItem; }
    public void setAdditionItem(String additionItem) { this.additionItem = additionItem; }
    public String getTemplateItem() { return templateItem; }
    public void setTemplateItem(String templateItem) { this.templateItem = templateItem; }
}
