/*
 * Response whose payload is a list of named regions, each listing its areas by name and numeric
 * areaId.
 */
package com.tortavan.yt_express.model.bean;

import java.util.List;

public class CityModel extends BaseModel<List<CityModel.Data>> {
    public static class Data {
        public String name;
        public List<Areas> areas;
    }
    public static class Areas {
        public String name;
        public int areaId;
    }
}
