/*
 * Gson-mapped brand holding an id, a name and a list of models. The adapter returned by
 * getModelDeserializer binds a model's plain fields and then turns each entry of its "options"
 * list into an OptionCategory by reading a sibling array named by that entry's id. Ids on both
 * levels are returned with one leading "#" removed.
 */
package com.telmevio.maroonnova.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a class to represent a Manufacturer or Brand
 * Each brand contains models.
 */

public class Manufacturer {

    private String id;
    private String name;
    private List<Model> models;

    /**
     * Removes one leading "#", e.g. "#b7" becomes "b7"; id must be non-null or startsWith throws.
     */
    public String getId() {
        if (id.startsWith("#")) {
            return id.substring(1);
        } else {
            return id;
        }
    }

    public String getName() {
        return name;
    }

    public List<Model> getModels() {
        return models;
    }

    /**
     * Returns a new adapter each call; it takes effect only where the caller registers it for
     * Model.
     */
    public static JsonDeserializer<Model> getModelDeserializer() {
        return new JsonDeserializer<Model>() {
            @Override
            public Model deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                final JsonObject jsonObject = json.getAsJsonObject();
                // A fresh Gson without this adapter binds id, name and the option keys, so this
                // call cannot re-enter the deserializer.
                Model model = new Gson().fromJson(jsonObject, Model.class);
                // optionKeys starts as an empty list, so it is null only when the JSON sets it to
                // null; a missing "options" member leaves the list empty and yields an empty
                // optionCategories.
                if (model.optionKeys == null) {
                    return model;
                } else {
                    // Each option key names a sibling array holding that category's options
                    List<Model.OptionCategory> optionCategories = new ArrayList<>();
                    for (Model.OptionKey optionKey : model.optionKeys) {
                        // The named member must be an array: get returns null for a missing key
                        // and getAsJsonArray then fails. E.g. the key {"id":"sz","name":"Size"}
                        // with "sz":[{"id":"s","name":"Small"}] yields category sz/Size holding
                        // option s/Small.
                        JsonArray options = jsonObject.get(optionKey.id).getAsJsonArray();
                        List<Model.Option> optionList = new ArrayList<>();
                        for (JsonElement jo : options) {
                            JsonObject option = jo.getAsJsonObject();
                            Model.Option o = new Model.Option();
                            // Each option needs both id and name members; any other members are
                            // ignored.
                            o.id = option.get("id").getAsString();
                            o.name = option.get("name").getAsString();
                            optionList.add(o);
                        }
                        Model.OptionCategory category = new Model.OptionCategory();
                        category.id = optionKey.id;
                        category.name = optionKey.name;
                        category.options = optionList;
                        optionCategories.add(category);
                    }
                    model.optionCategories = optionCategories;
                }
                return model;
            }
        };
    }

    public static class Model {

        private String id;
        private String name;
        @SerializedName("options")
        private List<Model.OptionKey> optionKeys = new ArrayList<>();
        /**
         * Filled by the deserializer above; plain Gson binding leaves it empty unless the JSON has
         * an optionCategories member.
         */
        private List<Model.OptionCategory> optionCategories = new ArrayList<>();

        public String getId() {
            if (id.startsWith("#")) {
                return id.substring(1);
            } else {
                return id;
            }
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the built categories, not the raw option keys.
         */
        public List<Model.OptionCategory> getOptions() {
            return optionCategories;
        }

        public static class OptionKey {
            private String id;
            private String name;
        }

        public static class OptionCategory {
            private String id;
            private String name;
            private List<Model.Option> options = new ArrayList<>();

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public List<Model.Option> getOptions() {
                return options;
            }

            public void setOptions(List<Model.Option> options) {
                this.options = options;
            }
        }

        public static class Option {
            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }


}
