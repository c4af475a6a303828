package nl.brabetor.app.dataModel.modelFaq;

import java.util.List;

/** The FAQ: a title and its questions with their answers. */
public class ModelFaq {
    public String title;
    public List<Item> items;

    public static class Item {
        public String question;
        public String answer;
    }
}
