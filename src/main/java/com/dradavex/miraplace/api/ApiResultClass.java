/*
 * Declares the request builders and response models for two styles of backend call. Classes
 * extending BaseParams fill an ordered list of name/value pairs whose first entry is always "cmd".
 * Classes extending BaseMiraParams assemble a nested JSON object of the form {command, params,
 * key} and hand it out as text through getParams. The result classes are Gson targets whose fields
 * are bound to response keys by SerializedName; several add helpers that turn string flags into
 * booleans, parse numeric strings with fallbacks or pick a localized name. No state is shared
 * between classes, and the one required call order is that MiraRegMemberParams needs build()
 * before getParams().
 */
package com.dradavex.miraplace.api;

import android.content.Context;

import androidx.core.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.utils.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Serves only as a namespace: it has no fields or methods of its own, and every member is a static
 * nested class, so each type can be created without an ApiResultClass instance.
 */
public class ApiResultClass {
    /**
     * Base for the form-style requests: subclasses fill params in their constructor and callers
     * read it back through getParams. This class never creates the list itself, so a bare
     * BaseParams returns null.
     */
    public static class BaseParams {
        /**
         * Package-private so subclasses in this file can assign it directly. Entry order follows
         * the order of add calls, and because a list rather than a map holds the pairs, the same
         * name could appear twice.
         */
        ArrayList<Pair<String, String>> params;

        /**
         * Returns the list object itself rather than a copy, so anything the caller adds or
         * removes changes this request.
         */
        public ArrayList<Pair<String, String>> getParams() {
            return params;
        }
    }

    /**
     * Base for the JSON-style requests: subclass constructors (or build() in MiraRegMemberParams)
     * store a JSONObject in jsonObj, and getParams turns it into the request text.
     */
    public static class BaseMiraParams {
        /**
         * Stays null until a subclass assigns it. The constructors below assign it before any put,
         * so if a put fails part-way the object is left partly filled rather than null.
         */
        JSONObject jsonObj;
        public String getParams() {
            // Yields "" instead of throwing when nothing was built, for example a
            // MiraRegMemberParams whose build() was never called; otherwise it returns the compact
            // JSON text produced by toString.
            return jsonObj==null?"":jsonObj.toString();
        }
    }

    /**
     * Sends only cmd=getAuthInfo, with no uuid or lang pair, unlike most requests in this file.
     */
    public static class GravitasGetAuthParam extends BaseParams implements Serializable {
        public GravitasGetAuthParam() {
            params = new ArrayList();
            params.add(new Pair<>("cmd","getAuthInfo"));
        }
    }

    public static class GravitasPendingAccountMsgParams extends BaseParams implements Serializable {
        /**
         * Pairs go out in the order cmd, uuid, lang, and the uuid and lang strings are used
         * exactly as passed.
         */
        public GravitasPendingAccountMsgParams(String uuid, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","pendingAccountActivationText"));
            params.add(new Pair<>("uuid",uuid));
            params.add(new Pair<>("lang", lang));
        }
    }

    public static class GravitasSaveSettingsParams extends BaseParams implements Serializable {
        /**
         * Same three-pair shape as the pending-account text request, differing only in the cmd
         * value saveSettings.
         */
        public GravitasSaveSettingsParams(String uuid, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","saveSettings"));
            params.add(new Pair<>("uuid",uuid));
            params.add(new Pair<>("lang", lang));
        }
    }

    public static class GravitasCouponRedemptionParams extends BaseParams implements Serializable {
        /**
         * The six caller values follow cmd in argument order. redeemResult is taken as a string,
         * so any numeric or boolean outcome must be converted before the call.
         */
        public GravitasCouponRedemptionParams(String uuid, String memberID, String couponID, String couponName, String shopName, String redeemResult) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","redeemCoupon"));
            params.add(new Pair<>("uuid",uuid));
            params.add(new Pair<>("memberID",memberID));
            params.add(new Pair<>("couponID", couponID));
            params.add(new Pair<>("couponName", couponName));
            params.add(new Pair<>("shopName", shopName));
            params.add(new Pair<>("redeemResult", redeemResult));
        }
    }

    /**
     * Login-status response. Gson builds it through the implicit no-argument constructor, so
     * result keeps its -1 initializer when the response has no result key, which keeps a missing
     * value apart from a real 0.
     */
    public static class GetLoginStatusResult implements Serializable {
        @SerializedName("result")
        public int result = -1;
        /**
         * Null when the response carries no alert object.
         */
        @SerializedName("alert")
        public AlertDialogResult alert;
    }

    public static class GetLoginStatusParams extends BaseParams implements Serializable {
        public GetLoginStatusParams(String uuid) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","checkLoginStatus"));
            params.add(new Pair<>("uuid", uuid));
        }
    }

    /**
     * Title/content pair; either field stays null when its key is absent from the JSON.
     */
    public static class GetLocationPushResult implements Serializable {
        @SerializedName("title")
        public String title;
        @SerializedName("content")
        public String content;
    }

    /**
     * Uses cmd=onGeoFencingInRange with the uuid and lang exactly as passed.
     */
    public static class GetLocationPushParams extends BaseParams implements Serializable {
        public GetLocationPushParams(String uuid, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","onGeoFencingInRange"));
            params.add(new Pair<>("uuid",uuid));
            params.add(new Pair<>("lang", lang));
        }
    }

    public static class AccountTerminationParam extends BaseParams implements Serializable {
        /**
         * Builds five pairs in the fixed order cmd, uuid, memberID, name, lang.
         */
        public AccountTerminationParam(String uuid, String memberID, String name, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","accountTermination"));
            params.add(new Pair<>("uuid",uuid));
            params.add(new Pair<>("memberID",memberID));
            params.add(new Pair<>("name", name));
            params.add(new Pair<>("lang", lang));
        }
    }

    /**
     * One of four intro requests (change password, forgot password, edit profile, sign up) that
     * differ only in their cmd value. Each reads uuid from Preferences.getUDID and lang from
     * Language.getLanguage once, at construction, so a later change to those settings does not
     * reach an object that is already built.
     */
    public static class GetChangePWDIntroParams extends BaseParams implements Serializable {
        public GetChangePWDIntroParams(Context context) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","changePasswordIntro"));
            params.add(new Pair<>("uuid",Preferences.getUDID(context)));
            params.add(new Pair<>("lang", Language.getLanguage(context)));
        }
    }

    /**
     * Same shape as GetChangePWDIntroParams, with cmd=forgotPasswordIntro.
     */
    public static class GetForgetPWDIntroParams extends BaseParams implements Serializable {
        public GetForgetPWDIntroParams(Context context) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","forgotPasswordIntro"));
            params.add(new Pair<>("uuid",Preferences.getUDID(context)));
            params.add(new Pair<>("lang", Language.getLanguage(context)));
        }
    }

    /**
     * Same shape as GetChangePWDIntroParams, with cmd=editProfileIntro.
     */
    public static class GetEditProfileIntroParams extends BaseParams implements Serializable {
        public GetEditProfileIntroParams(Context context) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","editProfileIntro"));
            params.add(new Pair<>("uuid",Preferences.getUDID(context)));
            params.add(new Pair<>("lang", Language.getLanguage(context)));
        }
    }

    /**
     * Same shape as GetChangePWDIntroParams, with cmd=signUpIntro.
     */
    public static class GetSignUpIntroParams extends BaseParams implements Serializable {
        public GetSignUpIntroParams(Context context) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","signUpIntro"));
            params.add(new Pair<>("uuid",Preferences.getUDID(context)));
            params.add(new Pair<>("lang", Language.getLanguage(context)));
        }
    }

    /**
     * Shared response model: whichever of the five keys a response carries are filled and the rest
     * stay null, so callers should read only the fields that their particular request returns.
     */
    public static class GetIntroResult implements Serializable {
        @SerializedName("text")
        public String text;
        @SerializedName("period")
        public String period;
        @SerializedName("text_expired")
        public String text_expired;

        /**
         * The JSON key is intro while the field is wallet_Intro. Renaming the field does not
         * affect parsing, but changing the annotation does.
         */
        @SerializedName("intro")
        public String wallet_Intro;

        /**
         * Bound to the no_gift key.
         */
        @SerializedName("no_gift")
        public String wallet_NoGift;
    }

    /**
     * Shop name record holding one name per language code (en, sc, tc) plus a status string.
     */
    public static class ShopNamesObject implements Serializable {
        @SerializedName("id")
        public String id;
        @SerializedName("name_en")
        public String name_en;
        @SerializedName("name_sc")
        public String name_sc;
        @SerializedName("name_tc")
        public String name_tc;
        @SerializedName("status")
        public String status;

        /**
         * Matching ignores case and accepts a null lang: "en" or "EN" gives name_en and "tc" gives
         * name_tc. Anything else, including "sc", null or an unknown code such as "fr", falls back
         * to name_sc.
         */
        public String getShopName(String lang){
            if ("en".equalsIgnoreCase(lang))
                return name_en;
            else if ("tc".equalsIgnoreCase(lang))
                return name_tc;
            else
                return name_sc;
        }

        /**
         * True only when status is "active" in any letter case; null or any other value gives
         * false.
         */
        public boolean isActive(){
            return "active".equalsIgnoreCase(status);
        }

        /**
         * For English it appends the traditional name on a second line when that name exists and
         * differs from name_en ignoring case. For example, name_en "Cafe A" with name_tc "cafe a"
         * gives "Cafe A", while name_tc "X" gives "Cafe A\nX". For any other lang it behaves like
         * getShopName.
         */
        public String getShopNameWithTC(String lang){
            if ("en".equalsIgnoreCase(lang)){
                // The null check runs first, so equalsIgnoreCase is never called on a null
                // name_tc. An empty name_tc still passes the test and is appended after the line
                // break.
                if (name_tc!=null&&!name_tc.equalsIgnoreCase(name_en))
                return name_en+"\n"+name_tc;
                else
                    return name_en;
            }
            else if ("tc".equalsIgnoreCase(lang))
                return name_tc;
            else
                return name_sc;
        }
    }

    /**
     * Sends cmd=listShopNames with the uuid.
     */
    public static class GetAllShopNamesParam extends BaseParams implements Serializable {
        public GetAllShopNamesParam(String uuid) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","listShopNames"));
            params.add(new Pair<>("uuid", uuid));
        }
    }

    /**
     * Sends cmd=logout with the uuid.
     */
    public static class GravitasLogoutParam extends BaseParams implements Serializable {
        public GravitasLogoutParam(String uuid) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","logout"));
            params.add(new Pair<>("uuid", uuid));
        }
    }

    /**
     * Sends cmd=login, then the uuid and memberID.
     */
    public static class GravitasLoginParam extends BaseParams implements Serializable {
        public GravitasLoginParam(String uuid, String memberID) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","login"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("memberID", memberID));
        }
    }

    /**
     * productDetails request: the id argument travels under the name productID.
     */
    public static class GetProductDetailParams extends BaseParams implements Serializable {
        public GetProductDetailParams(String uuid, String id, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","productDetails"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("productID",id));
            params.add(new Pair<>("lang", lang));
        }
    }

    public static class LikeAProductParams extends BaseParams implements Serializable {
        /**
         * One class serves both directions: isLike true sends likeProduct and false sends
         * unlikeProduct, with the same uuid and productID pairs either way.
         */
        public LikeAProductParams(boolean isLike, String uuid, String id) {
            params = new ArrayList();
            params.add(new Pair<>("cmd",isLike?"likeProduct":"unlikeProduct"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("productID",id));
        }
    }

    /**
     * Sends cmd=listTopProducts with the uuid and lang.
     */
    public static class GetTopProductListParams extends BaseParams implements Serializable {
        public GetTopProductListParams(String uuid, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","listTopProducts"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("lang", lang));
        }
    }

    /**
     * topProducts stays null, not empty, when the key is absent.
     */
    public static class TopProductListResult implements Serializable {
        @SerializedName("topProducts")
        public ArrayList< ProductDetail> topProducts;
    }

    /**
     * promotionDetails request: the id argument travels under the name promotionID.
     */
    public static class GetPromotionDetailParams extends BaseParams implements Serializable {
        public GetPromotionDetailParams(String uuid, String id, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","promotionDetails"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("promotionID",id));
            params.add(new Pair<>("lang", lang));
        }
    }

    /**
     * Same cmd/uuid/lang shape as the other list requests. Unlike most params classes here, it
     * does not implement Serializable.
     */
    public static class GetPromotionListParams extends BaseParams {
        public GetPromotionListParams(String uuid, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","listPromotions"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("lang", lang));
        }
    }

    /**
     * Two separately keyed lists of the same item type; either one may be null on its own.
     */
    public static class PromotionListResult implements Serializable {
        @SerializedName("promotions")
        public ArrayList<IdNameAndImageUrlItem> promotions;

        @SerializedName("shopPromotions")
        public ArrayList<IdNameAndImageUrlItem> shopPromotions;
    }

    /**
     * Promotion detail with the primary shop name kept private behind getters and the traditional
     * name public.
     */
    public static class PromotionDetail implements Serializable {
        @SerializedName("id")
        public String id;
        @SerializedName("nameTC")
        public String nameTC;
        @SerializedName("imageURL")
        public String imageURL;
        @SerializedName("html")
        public String html;
        @SerializedName("shopID")
        public String shopID;

        /**
         * Gson fills this private field by reflection; callers read it through one of the
         * getShopName variants.
         */
        @SerializedName("shopName")
        private String shopName;
        @SerializedName("shopNameTC")
        public String shopNameTC;

        public String getShopName(){
            return shopName;
        }

        /**
         * Appends shopNameTC on a new line whenever it is non-empty and differs from shopName
         * ignoring case, whatever the language. For example, "Mall Cafe" with "mall cafe" gives
         * "Mall Cafe", and an empty shopNameTC also gives "Mall Cafe".
         */
        public String getShopNameWithTC(){
            if (shopNameTC!=null&&shopNameTC.length()>0 && !shopNameTC.equalsIgnoreCase(shopName))
                return shopName+"\n"+shopNameTC;
            else
                return shopName;
        }

        /**
         * Applies the same rule as getShopNameWithTC, but only when lang is "en" in any case.
         * Every other lang, including null, returns shopName alone.
         */
        public String getShopName(String lang){
            if ("en".equalsIgnoreCase(lang)&&shopNameTC!=null&&shopNameTC.length()>0 && !shopNameTC.equalsIgnoreCase(shopName))
                return shopName+"\n"+shopNameTC;
            else
                return shopName;
        }
    }

    /**
     * Generic list entry reused for promotions, top products, hot shops and categories; any field
     * missing from the JSON stays null.
     */
    public static class IdNameAndImageUrlItem implements Serializable {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("nameTC")
        public String nameTC;
        @SerializedName("imageURL")
        public String imageURL;
    }

    /**
     * Sends cmd=giftListIntro with the uuid and lang.
     */
    public static class GetGiftListIntroParams extends BaseParams implements Serializable {
        public GetGiftListIntroParams(String uuid, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","giftListIntro"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("lang", lang));
        }
    }

    /**
     * shopDetails request: the shop id goes out as shopID, between uuid and lang.
     */
    public static class GetShopDetailParams extends BaseParams implements Serializable {
        public GetShopDetailParams(String uuid, String shopID, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","shopDetails"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("shopID",shopID));
            params.add(new Pair<>("lang", lang));
        }
    }

    /**
     * Floor plan for one shop. The pointer coordinates arrive as strings and are converted by the
     * getters below. Unlike the list result types, this class is not Serializable.
     */
    public static class ShopFloorPlan {
        @SerializedName("name")
        public String name;
        @SerializedName("imageURL")
        public String imageURL;
        @SerializedName("buildingSectionImageURL")
        public String buildingSectionImageURL;
        @SerializedName("pointerX")
        public String pointerX;
        @SerializedName("pointerY")
        public String pointerY;

        /**
         * Converts pointerX to an int, returning 0 for null, empty, decimal or other non-integer
         * text; "120" gives 120 but "120.5" gives 0. A real coordinate of 0 therefore looks the
         * same as a failed parse.
         */
        public int getPointerX(){
            try{
                return Integer.parseInt(pointerX);
            } catch(Exception e){
                // Prints the stack trace and falls through to the 0 below instead of rethrowing.
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Same conversion, with the same 0 fallback, for pointerY.
         */
        public int getPointerY(){
            try{
                return Integer.parseInt(pointerY);
            } catch(Exception e){
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * One shop entry. The optional nested object and lists stay null when absent.
     */
    public static class ShopDetailItem {
        @SerializedName("status")
        public String status;
        @SerializedName("id")
        public String id;
        @SerializedName("category")
        public String category;
        @SerializedName("name")
        public String name;
        @SerializedName("nameTC")
        public String nameTC;
        @SerializedName("imageURL")
        public String imageURL;
        @SerializedName("topProducts")
        public  ArrayList<IdNameAndImageUrlItem> topProducts;
        /**
         * A plain list of integers, null when the key is missing.
         */
        @SerializedName("hotOffers")
        public  ArrayList<Integer> hotOffers;
        @SerializedName("location")
        public String location;
        @SerializedName("description")
        public String description;
        /**
         * Nested floor-plan object; null when the response gives none for this shop.
         */
        @SerializedName("floorPlan")
        public ShopFloorPlan floorPlan;
        @SerializedName("openHours")
        public String openHours;
        @SerializedName("openriceURL")
        public String openriceURL;
        @SerializedName("howToGetThere")
        public String howToGetThere;
        @SerializedName("phone")
        public String phone;

        @SerializedName("website")
        public String website;
        /**
         * The JSON key reservationLink lands in the field reservationURL.
         */
        @SerializedName("reservationLink")
        public String reservationURL;
    }


    /**
     * Wrapper for a shops array; shops is null when the key is missing.
     */
    public static class ShopListResult implements Serializable {
        @SerializedName("shops")
        public ArrayList<ShopDetailItem> shops;
    }

    /**
     * Always sends cmd, uuid and lang, then adds each of the three filters only when it is
     * non-null and non-empty.
     */
    public static class GetShopListParams extends BaseParams implements Serializable {
        public GetShopListParams(String uuid, String shopType, String categoryID, String keyword, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","listShops"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("lang", lang));
            // Example: shopType "dining", categoryID "" and keyword "noodle" produce five pairs,
            // cmd, uuid, lang, shopType and searchKeyword, with no categoryID.
            if (shopType!=null && shopType.length()>0)
                params.add(new Pair<>("shopType",shopType));
            if (categoryID!=null && categoryID.length()>0)
                params.add(new Pair<>("categoryID", categoryID));
            // The keyword argument is sent under the name searchKeyword.
            if (keyword!=null && keyword.length()>0)
                params.add(new Pair<>("searchKeyword", keyword));
        }
    }

    public static class GetShopDirectoryParams extends BaseParams implements Serializable {
        /**
         * The argument order is lang before uuid, but the pairs go out as uuid then lang.
         */
        public GetShopDirectoryParams(String lang, String uuid, boolean forShopping) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","shopDirectory"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("lang", lang));
            // Maps the boolean to one of two fixed shopType values: true gives shopping and false
            // gives dining.
            params.add(new Pair<>("shopType",forShopping?"shopping":"dining"));
        }
    }

    /**
     * id/name/nameTC triple; the registration master data uses it for income-range options.
     */
    public static class IdAndNameItem implements Serializable {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("nameTC")
        public String nameTC;
    }

    /**
     * hotShops and categories are separate lists, and either may be null.
     */
    public static class ShopDirectoryResult implements Serializable {
        @SerializedName("hotShops")
        public ArrayList<IdNameAndImageUrlItem> hotShops;
        @SerializedName("categories")
        public ArrayList<IdNameAndImageUrlItem> categories;
    }

    /**
     * Checks a code for either flow: signup true adds action=signUp and false adds
     * action=editProfile. memberName is appended last, after action.
     */
    public static class CheckSignUpVerificationParams extends BaseParams implements Serializable {
        public CheckSignUpVerificationParams(String uuid, String email, String code, String username, boolean signup) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","checkVerificationCode"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("emailAddress",email));
            params.add(new Pair<>("code", code));

            if (signup)
                params.add(new Pair<>("action", "signUp"));
            else
                params.add(new Pair<>("action", "editProfile"));

            params.add(new Pair<>("memberName", username));
        }
    }

    /**
     * editProfile picks the cmd: true gives getEditProfileVerification and false gives
     * getSignUpVerification. The remaining three pairs are the same either way.
     */
    public static class GetSignUpVerificationCodeParams extends BaseParams implements Serializable {
        public GetSignUpVerificationCodeParams(boolean editProfile, String uuid, String email, String username) {
            params = new ArrayList();
            if (editProfile)
                params.add(new Pair<>("cmd", "getEditProfileVerification"));
            else
                params.add(new Pair<>("cmd", "getSignUpVerification"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("emailAddress", email));
            params.add(new Pair<>("memberName", username));
        }
    }

    /**
     * result has no initializer, so a response without it reads as 0. verificationCode stays null
     * when absent.
     */
    public static class SignUpVerificationResult implements Serializable {
        @SerializedName("result")
        public int result;
        @SerializedName("verificationCode")
        public String verificationCode;
    }

    /**
     * The first argument is named memberID but goes out under the name uuid, followed by lang.
     */
    public static class LandingPageParams extends BaseParams implements Serializable {
        public LandingPageParams(String memberID, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","landingPage"));
            params.add(new Pair<>("uuid", memberID));
            params.add(new Pair<>("lang", lang));
        }
    }
    /**
     * Product record. shopName is private and read through getters that follow the same rules as
     * those in PromotionDetail.
     */
    public static class ProductDetail implements Serializable {
        @SerializedName("id")
        public String id;
        @SerializedName("shopID")
        public String shopID;
        @SerializedName("shopName")
        private String shopName;
        @SerializedName("shopNameTC")
        public String shopNameTC;
        @SerializedName("name")
        public String name;
        @SerializedName("nameTC")
        public String nameTC;
        @SerializedName("imageURL")
        public String imageURL;
        @SerializedName("description")
        public String description;
        /**
         * isLiked is an int rather than a boolean, so callers compare it numerically; it is 0 when
         * absent.
         */
        @SerializedName("isLiked")
        public int isLiked;
        /**
         * Reads 0 when the key is absent.
         */
        @SerializedName("totalLikes")
        public int totalLikes;

        public String getShopName(){
            return shopName;
        }

        /**
         * Example: shopName "Shop" with shopNameTC "Shop 2" gives "Shop\nShop 2", while a null or
         * empty shopNameTC gives "Shop".
         */
        public String getShopNameWithTC(){
            if (shopNameTC!=null&&shopNameTC.length()>0 && !shopNameTC.equalsIgnoreCase(shopName))
                return shopName+"\n"+shopNameTC;
            else
                return shopName;
        }

        /**
         * Adds the second line only for lang "en" in any case; every other lang returns shopName
         * unchanged.
         */
        public String getShopName(String lang){
            if ("en".equalsIgnoreCase(lang)&&shopNameTC!=null&&shopNameTC.length()>0 && !shopNameTC.equalsIgnoreCase(shopName))
                return shopName+"\n"+shopNameTC;
            else
                return shopName;
        }
    }

    /**
     * id plus image URL; the landing page uses it for its shopping and dining highlights.
     */
    public static class IdAndImageUrlItem implements Serializable {
        @SerializedName("id")
        public String id;
        @SerializedName("imageURL")
        public String imageURL;
    }

    /**
     * Landing-page content; each list or object stays null when its key is absent.
     */
    public static class LandingPageResult implements Serializable {
        @SerializedName("promotions")
        public ArrayList<IdNameAndImageUrlItem> promotions;
        @SerializedName("topProducts")
        public ArrayList<IdNameAndImageUrlItem> topProducts;

        /**
         * These two are single objects, not lists.
         */
        @SerializedName("shoppingHighlights")
        public IdAndImageUrlItem shoppingHighlights;
        @SerializedName("diningHighlights")
        public IdAndImageUrlItem diningHighlights;
        @SerializedName("parkingImageURL")
        public String parkingImageURL;
        @SerializedName("parkingName")
        public String parkingName;
    }

    /**
     * Device registration payload built entirely from Context lookups and Configure constants, all
     * read once at construction.
     */
    public static class RegisterDeviceParams extends BaseParams implements Serializable {
        public RegisterDeviceParams(Context context){
            params = new ArrayList();
            params.add(new Pair<>("cmd","registerDevice"));
            params.add(new Pair<>("uuid", Preferences.getUDID(context)));
            params.add(new Pair<>("lang", Language.getLanguage(context)));
            params.add(new Pair<>("deviceModel", Configure.SYSTEM_DEVICE_NAME));
            params.add(new Pair<>("appVersion", Configure.SYSTEM_APP_VERSION));
            // Sends whatever push token Preferences holds at construction; picking up a newer
            // token needs a new RegisterDeviceParams.
            params.add(new Pair<>("pushNotificationToken", Preferences.getPushToken(context)));
            // deviceOS is fixed text, while deviceOSVersion comes from Configure.
            params.add(new Pair<>("deviceOS", "Android"));
            params.add(new Pair<>("deviceOSVersion", Configure.SYSTEM_SDK_VERSION));
        }
    }

    /**
     * One button of a server-described dialog: its label and an optional action string.
     */
    public static class AlertDialogButtons {
        @SerializedName("label")
        public String label;
        /**
         * Stays null when the JSON gives no action.
         */
        @SerializedName("action")
        public String action = null;
    }

    /**
     * Server-described dialog; buttons stays null, not empty, when absent.
     */
    public static class AlertDialogResult {
        @SerializedName("title")
        public String title;
        @SerializedName("content")
        public String content;
        @SerializedName("buttons")
        public ArrayList<AlertDialogButtons> buttons;
    }

    /**
     * Registration response. result defaults to 0 when missing, unlike the -1 default in
     * GetLoginStatusResult.
     */
    public static class RegisterDeviceResult implements Serializable {
        @SerializedName("result")
        public int result = 0;
        @SerializedName("alert")
        public AlertDialogResult alert;
        @SerializedName("crazyAdImageURL")
        public String crazyAdImageURL;
        @SerializedName("crazyAdPageURL")
        public String crazyAdPageURL;
        @SerializedName("parkingText")
        public String parkingText;
        @SerializedName("downloadButtonText")
        public String downloadButtonText;
        @SerializedName("newAppStoreUrl")
        public String newAppStoreUrl;
        /**
         * A second alert object, parsed independently of alert.
         */
        @SerializedName("newAlert")
        public AlertDialogResult newAlert;
        /**
         * showReceiptUpload and showParkingButton are strings, not booleans, so callers compare
         * their text.
         */
        @SerializedName("showReceiptUpload")
        public String showReceiptUpload;
        @SerializedName("receiptText")
        public String receiptText;
        @SerializedName("showParkingButton")
        public String showParkingButton;
    }

    /**
     * Common envelope for the JSON-style responses; most subclasses add a typed result field
     * beside these.
     */
    public static class BaseMiraResult implements Serializable {
        /**
         * false when the key is absent.
         */
        @SerializedName("success")
        public boolean success;
        @SerializedName("err")
        public String err;
        @SerializedName("msg")
        public String msg;
        @SerializedName("p")
        public String p;
        @SerializedName("dt")
        public String dt;

        /**
         * Has no SerializedName, so Gson matches it by the field name key; it stays null when
         * absent.
         */
        public String key = null;
    }

    /**
     * Credentials go inside the nested params object. This is the only BaseMiraParams subclass in
     * this file that adds no top-level key entry.
     */
    public static class MiraGetAuthParams extends BaseMiraParams implements Serializable {
        public MiraGetAuthParams(String username, String password) {
            try {
                // Assigned before any put, so getParams still returns the partial object if a
                // later put fails.
                jsonObj = new JSONObject();
                jsonObj.put("command","auth");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("username", username);
                jsonSubObj.put("password", password);
                // params is attached after the sub-object is filled, giving
                // {"command":"auth","params":{"username":…,"password":…}}.
                jsonObj.put("params",jsonSubObj);
            }
            catch (Exception e){
                // The error is printed and swallowed, so the constructor still completes normally.
                e.printStackTrace();
            }

        }
    }

    /**
     * Builder for member registration: each setter stores a value and returns this for chaining,
     * and build() turns the values into jsonObj. The fields are read only inside build(), so
     * setters called afterwards have no effect until build() runs again.
     */
    public static class MiraRegMemberParams extends BaseMiraParams implements Serializable {
        String salutation;
        String firstName;
        String lastName;
        String gender;
        String countryCode;
        String mobile;
        String email;
        String birth;
        String income_range;
        String password;
        String lang;
        String key;
        String accept_promo;
        String work_in_TST;
        String driver;
        public MiraRegMemberParams salutation(String value) {
            salutation = value;
            return this;
        }
        public MiraRegMemberParams firstName(String value) { firstName = value; return this; }
        public MiraRegMemberParams lastName(String value) { lastName = value; return this; }
        public MiraRegMemberParams gender(String value) { gender = value; return this; }
        public MiraRegMemberParams countryCode(String value) { countryCode = value; return this; }
        public MiraRegMemberParams mobile(String value) { mobile = value; return this; }
        public MiraRegMemberParams email(String value) { email = value; return this; }
        public MiraRegMemberParams birth(String value) { birth = value; return this; }
        public MiraRegMemberParams income_range(String value) { income_range = value; return this; }
        public MiraRegMemberParams password(String value) { password = value; return this; }
        public MiraRegMemberParams lang(String value) { lang = value; return this; }
        public MiraRegMemberParams key(String value) { key = value; return this; }
        /**
         * Stores Y for true and N for false; if promo is never called, accept_promo stays null.
         */
        public MiraRegMemberParams promo(boolean value) { accept_promo = value?"Y":"N"; return this; }
        /**
         * Sets both extra status values at once. A null value keeps that key out of the JSON that
         * build() produces.
         */
        public MiraRegMemberParams otherStatus(String work_in_TST_value, String driver_value) {
            work_in_TST = work_in_TST_value;
            driver = driver_value;
            return this;
        }

        /**
         * These getters read the stored builder fields directly, not the built JSON.
         */
        public String getEmail(){ return email; }
        public String getPassword(){ return password; }
        /**
         * Joins first and last name with one space, so "Ann" and "Lee" give "Ann Lee".
         */
        public String getParamName(){ return firstName+" "+lastName; }

        /**
         * Creates a fresh jsonObj on every call, so the latest setter values win; getParams
         * returns "" until this has run once.
         */
        public void build() {
            try {
                jsonObj = new JSONObject();
                // The command is RegisterMember, and the sub-object keys are lowercased versions
                // of the field names, for example firstName goes out as firstname.
                jsonObj.put("command","RegisterMember");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("salutation", salutation);
                jsonSubObj.put("firstname", firstName);
                jsonSubObj.put("lastname", lastName);
                jsonSubObj.put("gender", gender);
                jsonSubObj.put("countrycode", countryCode);
                jsonSubObj.put("mobile", mobile);
                jsonSubObj.put("email", email);
                jsonSubObj.put("birth", birth);
                // income_range, work_in_TST and driver are put only when non-null; every other
                // field is put without a check.
                if (income_range != null) {
                    jsonSubObj.put("income_range", income_range);
                }
                jsonSubObj.put("accept_promo", accept_promo);
                if (work_in_TST != null) {
                    jsonSubObj.put("work_in_TST", work_in_TST);
                }
                if (driver != null) {
                    jsonSubObj.put("driver", driver);
                }
                jsonSubObj.put("password", password);
                jsonSubObj.put("lang", lang);
                jsonObj.put("params",jsonSubObj);
                // key sits at the top level beside command and params, not inside params.
                jsonObj.put("key", key);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Member response: the profile sits under result.data, and callers must check result and then
     * data, since either may be null.
     */
    public static class MiraMemberResult extends BaseMiraResult implements Serializable {
        @SerializedName("result")
        public MiraMemberResultItem result;
    }

    public static class MiraMemberResultItem {
        @SerializedName("data")
        public MiraMemberData data;
    }

    /**
     * Member profile. The boolean helpers compare string flags case-insensitively with the literal
     * first, so a null flag simply gives false.
     */
    public static class MiraMemberData  {
        /**
         * True when the isVIP key holds "pending"; isPendingVIP below applies the same test.
         */
        public boolean isPending()
        {
            return "pending".equalsIgnoreCase(isVIPString);
        }
        /**
         * True for "y" or "Y" in the isVIP key.
         */
        public boolean isVIP()
        {
            return "y".equalsIgnoreCase(isVIPString);
        }

        public boolean isPendingVIP()
        {
            return "pending".equalsIgnoreCase(isVIPString);
        }

        /**
         * Plain getter for the showProgressBar key, which is false when absent.
         */
        public boolean isShowProgressBar()
        {
            return showProgressBar;
        }

        @SerializedName("memberno")
        public String memberno;
        @SerializedName("firstname")
        public String firstname;
        @SerializedName("mobile")
        public String mobile;
        @SerializedName("lastname")
        public String lastname;
        @SerializedName("status")
        public String status;
        @SerializedName("salutation")
        public String salutation;
        @SerializedName("memberID")
        public String memberID;
        @SerializedName("email")
        public String email;
        @SerializedName("expiryPT1")
        public String expiryPT1;
        /**
         * The totpoint key lands in the string field points; getPoints converts it.
         */
        @SerializedName("totpoint")
        public String points;
        @SerializedName("expiryDT")
        public String expiryDT;
        @SerializedName("countrycode")
        public String countrycode;
        @SerializedName("expiryDT1")
        public String expiryDT1;
        @SerializedName("expiryDT2")
        public String expiryDT2;
        @SerializedName("expiryDT3")
        public String expiryDT3;
        @SerializedName("expiryPT2")
        public String expiryPT2;
        @SerializedName("expiryPT3")
        public String expiryPT3;
        @SerializedName("password")
        public String password;
        /**
         * Raw isVIP text, read through isVIP, isPending and isPendingVIP.
         */
        @SerializedName("isVIP")
        public String isVIPString;
        /**
         * A long field: Gson accepts a JSON number here, and text that is not a number makes
         * parsing of the response fail.
         */
        @SerializedName("membershipstart")
        public long membershipStartDT;
        @SerializedName("tierUpgradeDate")
        public String tierUpgradeDate;
        /**
         * vipRequire is an int and the three spending values below are doubles; each reads 0 when
         * its key is absent.
         */
        @SerializedName("vipRequire")
        public int vipRequire;
        @SerializedName("justSpendMore")
        public double justSpendMore;
        @SerializedName("vipSpending")
        public double vipSpending;
        @SerializedName("lastYearSpending")
        public double lastYearSpending;
        @SerializedName("showProgressBar")
        public boolean showProgressBar;

        @SerializedName("work_in_TST")
        public String work_in_TST;
        @SerializedName("driver")
        public String driver;

        /**
         * Bound to touchfree_admin; isTouchFreeShow is true only for y in any case.
         */
        @SerializedName("touchfree_admin")
        public String touchFreeFlag;
        public boolean isTouchFreeShow(){
            return "y".equalsIgnoreCase(touchFreeFlag);
        }
        @SerializedName("touchfreePendingReview")
        public String touchFreePendingReview;
        public boolean isTouchFreePendingReview(){
            return "y".equalsIgnoreCase(touchFreePendingReview);
        }

        /**
         * The three status checks test pending, suspend and active case-insensitively; a null
         * status makes all three false.
         */
        public boolean isStatusPending() {
            return "pending".equalsIgnoreCase(status);
        }

        public boolean isStatusSuspend(){
            return "suspend".equalsIgnoreCase(status);
        }

        public boolean isStatusActive(){
            return "active".equalsIgnoreCase(status);
        }

        /**
         * Parses points; null, empty, decimal or grouped text such as "1,200" gives 0, and so does
         * a value beyond int range.
         */
        public int getPoints(){
            try{
                return Integer.parseInt(points);
            }
            catch (Exception e){
                return 0;
            }
        }
    }

    /**
     * Registration master-data envelope; result may be null.
     */
    public static class MiraRegMasterResult extends BaseMiraResult implements Serializable {
        @SerializedName("result")
        public MiraRegMasterResultItem result;
    }

    /**
     * Option lists for registration: income_range entries carry id and name, and country entries
     * carry code and name.
     */
    public static class MiraRegMasterResultItem {
        @SerializedName("income_range")
        public java.util.ArrayList<IdAndNameItem> income_range;
        @SerializedName("country")
        public java.util.ArrayList<RegMasterCountryItem> country;
    }

    public static class RegMasterCountryItem {
        @SerializedName("code")
        public String code;
        @SerializedName("name")
        public String name;
    }

    /**
     * Reads the auth key from Preferences at construction and places it at the top level.
     */
    public static class MiraGetMemberProfileParams extends BaseMiraParams implements Serializable {
        public MiraGetMemberProfileParams(Context context) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","GetMemberProfile");
                JSONObject jsonSubObj = new JSONObject();
                // An empty params object is still sent, giving
                // {"command":"GetMemberProfile","params":{},"key":…}.
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Takes lang and key from the caller instead of reading them from a Context.
     */
    public static class MiraGetRegMasterParams extends BaseMiraParams implements Serializable {
        public MiraGetRegMasterParams(String lang, String key) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","GetMemberRegMaster");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("lang", lang);
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", key);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Login request that combines the caller's credentials with device details read from
     * Preferences, Language and Configure at construction.
     */
    public static class MiraDoMemberLoginParams extends BaseMiraParams implements Serializable {
        public MiraDoMemberLoginParams(Context context, String email, String password) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command", "DoMemberLogin");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonSubObj.put("email", email);
                jsonSubObj.put("password", password);
                jsonSubObj.put("registration_id", Preferences.getPushToken(context));
                // device_os carries Configure.SYSTEM_SDK_VERSION, the same constant that
                // RegisterDeviceParams sends as deviceOSVersion.
                jsonSubObj.put("device_os", Configure.SYSTEM_SDK_VERSION);
                jsonSubObj.put("device_model", Configure.SYSTEM_DEVICE_NAME);
                // android_id uses the same Preferences.getUDID value that the form-style requests
                // send as uuid.
                jsonSubObj.put("android_id", Preferences.getUDID(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The argument order is email first, then Context.
     */
    public static class MiraIsDuplicateEmailParams extends BaseMiraParams implements Serializable {
        public MiraIsDuplicateEmailParams(String email, Context context) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","IsDuplicateEmail");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("email", email);
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * The fields to change are nested one level deeper, under params.updatefields. Each of the
     * five values is put only when non-null, so only the supplied fields are included.
     */
    public static class MiraUpdateMemberProfileParam extends BaseMiraParams implements Serializable {
        public MiraUpdateMemberProfileParam(String lang, String key, String mobile, String countrycode, String email, String driver, String work_in_TST) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command", "UpdateMemberProfile");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("lang", lang);
                // Example: mobile "91234567" with every other field null gives updatefields
                // {"mobile":"91234567"}, while lang still sits in params.
                JSONObject innerSubObj = new JSONObject();
                if (mobile!=null)
                    innerSubObj.put("mobile", mobile);
                if (countrycode!=null)
                    innerSubObj.put("country", countrycode);
                if (email!=null)
                    innerSubObj.put("email", email);
                if (work_in_TST != null) {
                    innerSubObj.put("work_in_TST", work_in_TST);
                }
                if (driver != null) {
                    innerSubObj.put("driver", driver);
                }
                jsonSubObj.put("updatefields",innerSubObj);
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", key);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends email and birth together with lang, plus the top-level auth key.
     */
    public static class MiraForgetPWDParams extends BaseMiraParams implements Serializable {
        public MiraForgetPWDParams(Context context, String email, String birth) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","ForgetPassword");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("email", email);
                jsonSubObj.put("birth", birth);
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * The old password goes under password and the new one under newpassword.
     */
    public static class MiraChangePWDParams extends BaseMiraParams implements Serializable {
        public MiraChangePWDParams(Context context, String oldPWD, String newPWD) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","ChangePassword");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("password", oldPWD);
                jsonSubObj.put("newpassword", newPWD);
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Shop-list entry with one name per language and an int shop id. The key imageno is bound to
     * imageRequired.
     */
    public static class MiraShopListResultDataListItem implements Serializable {
        @SerializedName("imageno")
        public int imageRequired;
        @SerializedName("shop_name_en")
        public String nameEn;
        @SerializedName("shop_name_sc")
        public String nameSc;
        @SerializedName("shop_name_tc")
        public String nameTc;
        /**
         * An int that reads 0 when the key is absent.
         */
        @SerializedName("shop_id")
        public int shopId;

        /**
         * lang must be non-null, because equalsIgnoreCase is called on it. "en" gives nameEn, "sc"
         * gives nameSc, and anything else falls back to nameTc. ShopNamesObject.getShopName
         * differs: its fallback is the simplified name.
         */
        public String name(String lang){
            if (lang.equalsIgnoreCase("en"))
                return nameEn;
            else if (lang.equalsIgnoreCase("sc"))
                return nameSc;
            else
                return nameTc;
        }
    }

    /**
     * Gift or coupon entry, used both in the coupon list body and in the shop e-coupon data list.
     */
    public static class MiraGiftCouponListResultDataListItem implements Serializable {

        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("introduction")
        public String introduction;
        /**
         * The explicit false default is kept when the key is missing.
         */
        @SerializedName("isreservable")
        public boolean isreservable = false;
        /**
         * Bound to the key Iseligible, spelled with a capital I.
         */
        @SerializedName("Iseligible")
        public boolean isEligible;

        /**
         * Reads vip_gift, declared further down; true only for y in any case.
         */
        public boolean isVIP(){
            return "y".equalsIgnoreCase(vip_gift);
        }

        @SerializedName("redempt")
        public String redemptionPt;

        /**
         * Returns the redempt value as an int, or -1 when it is null, empty or not an integer:
         * "300" gives 300, while both "" and "abc" give -1.
         */
        public int getRedemptionPoint() {
            // The if guards only the try statement that follows, so a null or empty string skips
            // straight to the final return -1.
            if(redemptionPt!=null && redemptionPt.length()>0)
            try{
                return Integer.parseInt(redemptionPt);
            } catch(Exception e){
                return -1;
            }
            return -1;
        }
        @SerializedName("thumburl")
        public String thumburl;
        @SerializedName("parkinghours")
        public String parkinghours;

        // Returns the redemption points only when the parking hours are numeric as well
        public int getTotalPoint()
        {
            try{
                // The parsed parking hours are discarded; this call only matters because it throws
                // when parkinghours is not an integer, which sends control to the -1 below. For
                // example, parkinghours "2" with redempt "500" gives 500, but parkinghours null
                // gives -1 even when redempt is "500".
                Integer.parseInt(parkinghours);
                return Integer.parseInt(redemptionPt);
            } catch(Exception e){
            }
            // Reached whenever either parse throws.
            return -1;
        }

        @SerializedName("expired")
        public boolean expired = false;
        @SerializedName("howtouse")
        public String howtouse;
        @SerializedName("terms")
        public String terms;
        @SerializedName("redem_method")
        public String redem_method;
        /**
         * currentstock is kept as a string, not a number.
         */
        @SerializedName("currentstock")
        public String currentStock;
        @SerializedName("giftexpiryDT")
        public  String giftexpiryDT;
        @SerializedName("new_label")
        public  String normalLabel;
        @SerializedName("vip_only_label")
        public  String vipLabel;

        @SerializedName("vip_gift")
        public String vip_gift;
        /**
         * Each bulk entry is a loose key/value map. Under Gson's default handling of Object,
         * numbers in it arrive as Double, so 3 is read back as 3.0.
         */
        @SerializedName("bulk")
        public ArrayList<HashMap<String, Object>> bulk;
        @SerializedName("ttype")
        public String ttype;
        /**
         * The response key is spelled instant_puchase_req; only the annotation ties it to this
         * differently spelled field.
         */
        @SerializedName("instant_puchase_req")
        public boolean instant_purchase_req;

        @SerializedName("tenant_code")
        public String tenant_code;

        /**
         * Has no annotation, so Gson fills it only from a namesObj key; otherwise it stays null
         * until set directly.
         */
        public ShopNamesObject namesObj;
    }

    public static class MiraGiftCouponListResultDataListItemV2 implements Serializable {
    }

    /**
     * tenant_code goes inside params alongside lang.
     */
    public static class MiraGetShopECouponParams extends BaseMiraParams implements Serializable {
        public MiraGetShopECouponParams(Context context, String tenant_code) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","GetShopEcouponQuantity");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("tenant_code", tenant_code);
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Here the data key is read as a list, whereas MiraGiftCouponListResultItem reads data as an
     * object that holds a list.
     */
    public static class MiraGetShopECouponResultItem {
        @SerializedName("data")
        public ArrayList<MiraGiftCouponListResultDataListItem> dataList;
    }

    /**
     * Envelope whose result wraps the shop e-coupon data list; result may be null.
     */
    public static class MiraGetShopECouponResult extends BaseMiraResult implements Serializable {
        @SerializedName("result")
        public MiraGetShopECouponResultItem result;
    }

    public static class MiraGiftCouponListResultItem {
        @SerializedName("data")
        public MiraGiftCouponListResultDataItem data;
    }

    /**
     * Coupon list body: a name, the entries under list, and totpt and expiryDT as strings.
     */
    public static class MiraGiftCouponListResultDataItem  {
        @SerializedName("name")
        public String name;
        @SerializedName("list")
        public java.util.ArrayList<MiraGiftCouponListResultDataListItem> list;
        @SerializedName("totpt")
        public String totpt;
        @SerializedName("expiryDT")
        public String expiryDT;
    }

    /**
     * The bulk_id argument is sent under the key ID.
     */
    public static class MiraRedeemHCoinsParams extends BaseMiraParams implements Serializable {
        public MiraRedeemHCoinsParams(Context context, String bulk_id) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","RedeemHCoins");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("ID", bulk_id);
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }

    }
    /**
     * Adds the code as redeemcode next to ID and lang.
     */
    public static class MiraRedeemCouponParams extends BaseMiraParams implements Serializable {
        public MiraRedeemCouponParams(Context context, String code, String bulk_id) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","RedeemCoupon");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("ID", bulk_id);
                jsonSubObj.put("redeemcode", code);
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The tenant_code argument travels under the key category, beside ID.
     */
    public static class MiraGetGiftCouponDetailParams extends BaseMiraParams implements Serializable {
        public MiraGetGiftCouponDetailParams(Context context, String tenant_code, String bulk_id) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","GetGiftCouponDetail");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("ID", bulk_id);
                jsonSubObj.put("category", tenant_code);
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Same category/lang shape as the detail request, without an ID.
     */
    public static class MiraGetGiftCouponListParams extends BaseMiraParams implements Serializable {
        public MiraGetGiftCouponListParams(Context context, String tenantCode) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","GetGiftCouponList");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("category", tenantCode);
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static class  MiraGiftCouponListResult extends BaseMiraResult implements Serializable {
        @SerializedName("result")
        public MiraGiftCouponListResultItem result;
    }

    /**
     * lastSeq is sent as lastseq; the history rows returned carry a seq field of the same name.
     */
    public static class MiraBonusPointRecordParams extends BaseMiraParams implements Serializable {
        public MiraBonusPointRecordParams(Context context, String lastSeq) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","GetBonusPointHistory");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("lastseq", lastSeq);
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static class MiraBonusPointRecordResult extends BaseMiraResult implements Serializable {
        @SerializedName("result")
        public MiraBonusPointRecordResultItem result;
    }

    public static class MiraBonusPointRecordResultItem {
        @SerializedName("data")
        public java.util.ArrayList<MiraBonusPointRecordResultDataItem> data;
    }

    /**
     * One history row. amount, pt and dt are strings, while seq and history_id are ints that read
     * 0 when absent.
     */
    public static class MiraBonusPointRecordResultDataItem  {
        @SerializedName("seq")
        public int seq;
        @SerializedName("amount")
        public String amount;
        @SerializedName("pt")
        public String pt;
        @SerializedName("ttype")
        public String ttype;
        /**
         * Bound to the uppercase key DT.
         */
        @SerializedName("DT")
        public String dt;
        @SerializedName("upload")
        public String uploadType;
        /**
         * The uppercase ID key lands in history_id.
         */
        @SerializedName("ID")
        public int history_id;
        @SerializedName("detail")
        public String detail;
        @SerializedName("title")
        public String title;
    }

    /**
     * Wallet list request with only lang inside params.
     */
    public static class MiraGetWalletListParams extends BaseMiraParams implements Serializable {
        public MiraGetWalletListParams(Context context) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","MyWalletList");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Wallet list envelope. Unlike the other BaseMiraResult subclasses in this file, it keeps its
     * fields at the top level instead of under result.
     */
    public static class MiraWalletListResult extends BaseMiraResult {
        @SerializedName("totpt")
        public String totalPoint;
        @SerializedName("expiryDT")
        public String expiryDT;
        /**
         * Has no annotation, so Gson binds it to a key named list by its field name.
         */
        public java.util.ArrayList<MiraWalletListItem> list;
    }

    /**
     * Wallet entry; isPicked and isExpired stay false when their keys are missing.
     */
    public static class MiraWalletListItem {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("ttype")
        public String ttype;
        @SerializedName("thumburl")
        public String thumbURL;
        @SerializedName("reserveDT")
        public String reserveDT;
        @SerializedName("ispicked")
        public boolean isPicked = false;
        @SerializedName("isexpired")
        public boolean isExpired = false;
    }


    /**
     * Detail form of a wallet entry: it inherits the list fields, which Gson fills as well, and
     * adds the code and usage text.
     */
    public static class MiraWalletDetailItem extends MiraWalletListItem {
        /**
         * Does no more than the implicit constructor would; the inherited defaults such as
         * isPicked = false still apply.
         */
        public MiraWalletDetailItem(){
            super();
        }
        @SerializedName("redeem_code")
        public String redeem_code;
        @SerializedName("introduction")
        public String introduction;
        @SerializedName("redem_method")
        public String redem_method;
        @SerializedName("howtouse")
        public String howtouse;
        @SerializedName("terms")
        public String terms;
    }

    /**
     * The id argument is sent as reservation_id, beside lang.
     */
    public static class MiraGetWalletDetailParams extends BaseMiraParams implements Serializable {
        public MiraGetWalletDetailParams(Context context, String id) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","MyWalletGiftDetail");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonSubObj.put("reservation_id", id);
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same ID/category/lang shape as the coupon detail request, under the command ReserveGift.
     */
    public static class MiraReserveGiftParams extends BaseMiraParams implements Serializable {
        public MiraReserveGiftParams(Context context, String bulk_id, String tenantCode) {
            try {
                jsonObj = new JSONObject();
                jsonObj.put("command","ReserveGift");
                JSONObject jsonSubObj = new JSONObject();
                jsonSubObj.put("ID", bulk_id);
                jsonSubObj.put("category", tenantCode);
                jsonSubObj.put("lang", Language.getLanguage(context));
                jsonObj.put("params",jsonSubObj);
                jsonObj.put("key", Preferences.getAuthKey(context));
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * The reserve response nests three levels, result then data then a second data, so callers
     * walk result.data.data to reach the reservation record, checking each level for null.
     */
    public static class MiraReserveGiftResultItem extends BaseMiraResult {
        @SerializedName("result")
        public MiraReserveGiftResultItemData result;
    }

    public static class MiraReserveGiftResultItemData  {
        @SerializedName("data")
        public MiraReserveGiftData data;
    }

    /**
     * Holds the inner reservation object plus the totpt and expiryDT strings.
     */
    public static class MiraReserveGiftData  {
        @SerializedName("data")
        public MiraReserveGiftResult resultItem;
        @SerializedName("expiryDT")
        public String expiryDT;
        @SerializedName("totpt")
        public String totpt;
    }

    /**
     * Reservation record whose four fields are all strings.
     */
    public static class MiraReserveGiftResult  {
        @SerializedName("status")
        public String status;
        @SerializedName("ttype")
        public String ttype;
        @SerializedName("reserveDT")
        public String reserveDT;
        @SerializedName("reservation_id")
        public String reservation_id;
    }

    /**
     * Redeem response: result.data holds redeemtime and error.
     */
    public static class MiraRedeemHCoinsResultItem extends BaseMiraResult {
        @SerializedName("result")
        public MiraRedeemHCoinsResultItemData result;
    }

    public static class MiraRedeemHCoinsResultItemData  {
        @SerializedName("data")
        public MiraRedeemHCoinsData data;
    }

    public static class MiraRedeemHCoinsData  {
        @SerializedName("redeemtime")
        public String redeemtime;
        /**
         * A boxed Integer, so a missing error key reads as null rather than 0, and unboxing it
         * without a null check throws.
         */
        @SerializedName("error")
        public Integer error;
    }

    /**
     * Like the intro requests, this reads uuid and lang from the Context at construction.
     */
    public static class GetReserveGiftTextParams extends BaseParams implements Serializable {
        public GetReserveGiftTextParams(Context context) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","reserveGiftText"));
            params.add(new Pair<>("uuid", Preferences.getUDID(context)));
            params.add(new Pair<>("lang", Language.getLanguage(context)));
        }
    }

    /**
     * Same shape, with cmd=cancelFastparkText.
     */
    public static class GetCancelFastParkTextParams extends BaseParams implements Serializable {
        public GetCancelFastParkTextParams(Context context) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","cancelFastparkText"));
            params.add(new Pair<>("uuid", Preferences.getUDID(context)));
            params.add(new Pair<>("lang", Language.getLanguage(context)));
        }
    }

    /**
     * Same shape, with cmd=reserveFastparkText.
     */
    public static class GetReserveFastParkTextParams extends BaseParams implements Serializable {
        public GetReserveFastParkTextParams(Context context) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","reserveFastparkText"));
            params.add(new Pair<>("uuid", Preferences.getUDID(context)));
            params.add(new Pair<>("lang", Language.getLanguage(context)));
        }
    }

    /**
     * Takes uuid and lang as arguments instead of reading them from a Context.
     */
    public static class GetWalletListIntroParams extends BaseParams implements Serializable {
        public GetWalletListIntroParams(String uuid, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","walletListText"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("lang", lang));
        }
    }


    /**
     * Same shape as the wallet list text request, with cmd=walletDetailGreetingMessage.
     */
    public static class GetWalletDetailIntroParams extends BaseParams implements Serializable {
        public GetWalletDetailIntroParams(String uuid, String lang) {
            params = new ArrayList();
            params.add(new Pair<>("cmd","walletDetailGreetingMessage"));
            params.add(new Pair<>("uuid", uuid));
            params.add(new Pair<>("lang", lang));
        }
    }

    /**
     * Message texts for gift and coin reservation outcomes; each one is null when missing.
     */
    public static class GetReserveGiftTextResult  implements Serializable {
        @SerializedName("reserve_confirm")
        public String reserveConfirmMsg;
        /**
         * success here is a string, unlike the boolean success in BaseMiraResult.
         */
        @SerializedName("success")
        public String success;
        @SerializedName("reserve_success")
        public String successMsg;
        @SerializedName("reserve_confirm_hcoins")
        public String reserveHCoinsConfirmMsg;
        @SerializedName("reserve_success_hcoins")
        public String successHCoinsMsg;
        @SerializedName("out_of_stock")
        public String outOfStockMsg;
        @SerializedName("reach_quota")
        public String quotaReachMsg;
        @SerializedName("non_member")
        public String nonMemberMsg;
        @SerializedName("confirm")
        public String confirm;
    }

    /**
     * Has no SerializedName annotations, so Gson matches each field by its exact name, such as
     * car_plate_name.
     */
    public static class FastParkMemberInfo implements Serializable {
        public String member_id;
        public String car_plate_name;
        public String contact_phone;
        /**
         * false when absent.
         */
        public boolean remember_me;
    }

    /**
     * One fast-park request record with status and timing strings; the methods below classify the
     * status and derive a countdown from it.
     */
    public static class FastParkResultData implements Serializable{
        @SerializedName("id")
        public String id;
        @SerializedName("expire_date")
        public String expire_date;
        @SerializedName("status")
        public String status;
        @SerializedName("callout_at")
        public String callout_at;
        @SerializedName("arrival_at")
        public String arrival_at;
        @SerializedName("updated_at")
        public String updated_at;
        @SerializedName("response_at")
        public String response_at; //get accept / timed out at time
        /**
         * Full countdown length in seconds, from which getCountDownTime subtracts the elapsed
         * time.
         */
        @SerializedName("countdown_second")
        public int countdown_second;
        @SerializedName("created_at")
        public String created_at;
        @SerializedName("message")
        public String message;
        /**
         * Server time at the moment of the response. getCountDownTime uses it as "now", so the
         * result does not depend on the device clock.
         */
        @SerializedName("server_date")
        public String server_date;
        @SerializedName("reservation_id")
        public String reservation_id;
        @SerializedName("member_no")
        public String member_no;
        @SerializedName("member_id")
        public String member_id;
        @SerializedName("member_name")
        public String member_name;
        @SerializedName("car_plate_name")
        public String car_plate_name;
        @SerializedName("phone")
        public String phone;

        /**
         * Returns the remaining seconds, or null when response_at is null or empty or when the
         * date conversion throws. Example: countdown_second 300 and converted times 45,500 ms
         * apart give passSeconds 45 after integer division, so the result is 255. A negative
         * result means the window has already passed.
         */
        public Long getCountDownTime(){
            // An empty response_at is treated like null, which matches the test in
            // isWaitingForAccept.
            if (response_at!=null&&response_at.length()!=0) {
                try {
                    // Get milliseconds from server time and response time
                    // calculate the second that passed from accepted the request to now.
                    int passSeconds = (int) ((Utility.getDateMillis(server_date, "yyyy-MM-dd HH:mm:ss") -
                            Utility.getDateMillis(response_at, "yyyy-MM-dd HH:mm:ss")) / 1000);

                    // countdownTime = general countdown second - passed seconds
                    long countdownTime = countdown_second - passSeconds;
                    return countdownTime;
                } catch (Exception e) {
                }
                // Any exception thrown during the conversion ends here and produces null.
                return null;
            }
            else {
                return null;
            }
        }

        /**
         * True only for status "timed out" in any case; a null status gives false.
         */
        public boolean isTimeOut() {
            return "timed out".equalsIgnoreCase(status);
        }

        public boolean isAccepted() {
            return "accepted".equalsIgnoreCase(status);
        }

        /**
         * True for wrong phone number, no answer, declined, checked in and late arrival. timed out
         * is not in this set, although canRedeemAgain accepts it. A null status gives false.
         */
        public boolean isNoNeedRefreshStatus() {
            if ("wrong phone number".equalsIgnoreCase(status)
                    || "no answer".equalsIgnoreCase(status)
                    || "declined".equalsIgnoreCase(status)
                    || "checked in".equalsIgnoreCase(status)
                    || "late arrival".equalsIgnoreCase(status))
                return true;
            else
                return false;
        }

        /**
         * Waiting means requested or calling out to member, or accepted with no response_at yet.
         * Accepted with a response_at returns false, which is the case that canStartCountDown
         * looks for.
         */
        public boolean isWaitingForAccept() {
            if ("requested".equalsIgnoreCase(status)
                    || "calling out to member".equalsIgnoreCase(status))
                return true;
            else if ("accepted".equalsIgnoreCase(status) && (response_at == null || response_at.isEmpty()))
                return true;
            else
                return false;
        }

        /**
         * status must be non-null, because toLowerCase is called on it directly and a null status
         * throws NullPointerException. The display text comes from Language.getString with the
         * given keys.
         */
        public String getDisplayStatus(Context context){
            // Only pending and ready statuses have a display text
            switch (status.toLowerCase()){
                case "requested":
                case "calling out to member":
                    return Language.getString("fast_park_status_pending", context);
                case "accepted":
                    return Language.getString("fast_park_status_ready", context);
            }
            // Any other status, such as declined, gives null, so callers need a null check.
            return null;
        }

        // decide whether the user can redeem again
        public boolean canRedeemAgain(){
            // Accepts the five statuses of isNoNeedRefreshStatus plus timed out. A null status
            // throws NullPointerException, and anything else, including requested and accepted,
            // returns false.
            switch (status.toLowerCase()){
                case "wrong phone number":
                case "no answer":
                case "declined":
                case "timed out":
                case "checked in":
                case "late arrival":
                    return true;

                default:
                    return false;
            }
        }

        /**
         * Requires status accepted and a non-null countdown, which in turn needs a non-empty
         * response_at and a successful date conversion. The && short-circuits, so getCountDownTime
         * runs only once the status check passes.
         */
        public boolean canStartCountDown(){
            return "accepted".equalsIgnoreCase(status)
                    && getCountDownTime() != null
                    && !isTimeOut();
        }
    }

    /**
     * Fast-park status response. The booleans read false and result reads 0 when their keys are
     * absent, while fastPark and member stay null.
     */
    public static class FastParkStatusResult implements Serializable {
        @SerializedName("status")
        public boolean status;
        @SerializedName("fast_park_status")
        public boolean fast_park_status;
        @SerializedName("is_within_service_period")
        public boolean is_within_service_period;

        /**
         * The key is spelled is_user_quote_available, and the field name matches it.
         */
        @SerializedName("is_user_quote_available")
        public boolean is_user_quote_available;
        @SerializedName("is_quota_available")
        public boolean is_quota_available;
        @SerializedName("result")
        public int result;
        /**
         * The message key lands in errorMsg.
         */
        @SerializedName("message")
        public String errorMsg;
        @SerializedName("fastPark")
        public FastParkResultData fastPark;
        @SerializedName("member")
        public FastParkMemberInfo member;
    }

    /**
     * The fast-park requests send member_id and lang, with no uuid pair.
     */
    public static class GravitasGetFastParkStatusParams extends BaseParams implements Serializable {
        public GravitasGetFastParkStatusParams(String lang, String memberId) {
            params = new ArrayList();

            params.add(new Pair<>("cmd","getFastParkStatus"));
            params.add(new Pair<>("lang",lang));
            params.add(new Pair<>("member_id",memberId));
        }
    }

    public static class GravitasCancelFastParkStatusParams extends BaseParams implements Serializable {
        public GravitasCancelFastParkStatusParams(String lang, String memberId, String reservation_id) {
            params = new ArrayList();

            params.add(new Pair<>("cmd","cancelFastpark"));
            params.add(new Pair<>("lang",lang));
            params.add(new Pair<>("member_id",memberId));
            // The reservation id is sent under the name key.
            params.add(new Pair<>("key",reservation_id));
        }
    }

    /**
     * Sends the key argument and gift_id along with the member's car and contact details, ten
     * pairs in all.
     */
    public static class GravitasPostFastParkParams extends BaseParams implements Serializable {
        public GravitasPostFastParkParams(String lang, String key, String member_id, String gift_id, boolean remember_me, String member_no, String member_name, String car_plate_name, String phone) {
            params = new ArrayList();

            params.add(new Pair<>("cmd","postFastPark"));
            params.add(new Pair<>("lang",lang));
            params.add(new Pair<>("member_id",member_id));
            params.add(new Pair<>("key",key));
            params.add(new Pair<>("gift_id",gift_id));
            // The boolean is sent as text: "1" for true and "0" for false.
            params.add(new Pair<>("remember_me",remember_me?"1":"0"));
            params.add(new Pair<>("member_no",member_no));
            params.add(new Pair<>("member_name",member_name));
            params.add(new Pair<>("car_plate_name",car_plate_name));
            params.add(new Pair<>("phone",phone));
        }
    }

    /**
     * Carries the same member fields as GravitasPostFastParkParams, but uses cmd=saveFastPark and
     * has no key or gift_id pair.
     */
    public static class GravitasSaveFastParkInfoParams extends BaseParams implements Serializable {
        public GravitasSaveFastParkInfoParams(String lang, String member_id, boolean remember_me, String member_no, String member_name, String car_plate_name, String phone) {
            params = new ArrayList();

            params.add(new Pair<>("cmd","saveFastPark"));
            params.add(new Pair<>("lang",lang));
            params.add(new Pair<>("member_id",member_id));
            params.add(new Pair<>("remember_me",remember_me?"1":"0"));
            params.add(new Pair<>("member_no",member_no));
            params.add(new Pair<>("member_name",member_name));
            params.add(new Pair<>("car_plate_name",car_plate_name));
            params.add(new Pair<>("phone",phone));
        }
    }

}
