// Script of the reader page that MessageWebView loads with base URL file:///android_asset/reader/.
// It reports to the Java side through the "mail" interface (MessageWebView.JsBridge) and answers
// the reader.* calls MessageWebView makes through loadUrl("javascript:...").
window.onerror = function (message, url, line) {
    mail.logWTF(message + " (" + url + ":" + line + ")");
};

var reader = (function () {
    var readySent = false;
    var interrupted = false;
    var quoteOpen = false;
    var quoted = null;
    var viewWidth = 0;
    var reportTimer = null;
    var lastHeight = -1;
    var lastWidth = -1;

    function byId(id) {
        return document.getElementById(id);
    }

    // The footer closes the page, so its bottom edge plus its bottom margin is the content height.
    function contentSize() {
        var footer = byId("eldaren_footer");
        var height;
        if (footer) {
            height = footer.getBoundingClientRect().bottom + window.pageYOffset
                    + (parseFloat(window.getComputedStyle(footer).marginBottom) || 0);
        } else {
            height = document.body.offsetHeight;
        }
        return {
            height: Math.ceil(height),
            width: Math.max(document.documentElement.scrollWidth, document.body.scrollWidth)
        };
    }

    // MessageWebView.onContentHeightChange gives its first argument to ZoomController.setMaxScale,
    // whose product with density and zoom becomes the container's content height, and its second
    // to ZoomController.setContentHeight, which bounds the horizontal scroll: height goes first.
    // Only the first report is "ready": that one releases the renderer and the queued scripts.
    function report(ready) {
        if (reportTimer !== null) {
            clearTimeout(reportTimer);
            reportTimer = null;
        }
        var size = contentSize();
        if (!ready && size.height === lastHeight && size.width === lastWidth) {
            return;
        }
        lastHeight = size.height;
        lastWidth = size.width;
        if (ready) {
            readySent = true;
        }
        mail.onContentHeightChange(size.height, size.width, ready);
    }

    function scheduleReport() {
        if (interrupted || !readySent || reportTimer !== null) {
            return;
        }
        reportTimer = setTimeout(function () {
            reportTimer = null;
            report(false);
        }, 50);
    }

    // Room between the body's side margins for the view width last given.
    function room() {
        var style = window.getComputedStyle(document.body);
        return viewWidth - (parseFloat(style.marginLeft) || 0) - (parseFloat(style.marginRight) || 0);
    }

    // Shrinks an image wider than the room, keeping its proportions. The inline size it had is
    // kept so that a later width starts again from it.
    function fitImage(img, width) {
        if (img.hasAttribute("data-fit-width")) {
            img.style.width = img.getAttribute("data-fit-width");
            img.style.height = img.getAttribute("data-fit-height");
            img.removeAttribute("data-fit-width");
            img.removeAttribute("data-fit-height");
        }
        var w = img.offsetWidth;
        if (width > 0 && w > width) {
            var h = img.offsetHeight;
            img.setAttribute("data-fit-width", img.style.width);
            img.setAttribute("data-fit-height", img.style.height);
            img.style.width = width + "px";
            img.style.height = Math.round(h * width / w) + "px";
        }
    }

    function normalize(width) {
        viewWidth = width;
        if (width <= 0) {
            return;
        }
        var r = room();
        var images = document.getElementsByTagName("img");
        for (var i = 0; i < images.length; i++) {
            fitImage(images[i], r);
        }
    }

    // Images that finish (or fail) loading change the height: fit them and report again.
    function onImageSettled(e) {
        var target = e.target;
        if (target && target.tagName === "IMG") {
            if (viewWidth > 0) {
                fitImage(target, room());
            }
            scheduleReport();
        }
    }

    document.addEventListener("load", onImageSettled, true);
    document.addEventListener("error", onImageSettled, true);

    // MessageRenderer.rewriteImages leaves blocked remote images as src='data:URL' blocked-src='URL'.
    function blockedImages() {
        return document.querySelectorAll("img[blocked-src]");
    }

    // MessageRenderer.formatBody marks where the body's quoted text begins
    // (eldaren_quote_start); what follows it up to the footer goes into one block that the footer
    // links show and hide.
    function buildQuoted() {
        var marker = byId("eldaren_quote_start");
        var footer = byId("eldaren_footer");
        if (!marker || !footer) {
            return null;
        }
        var range = document.createRange();
        range.setStartAfter(marker);
        range.setEndBefore(footer);
        if (range.collapsed) {
            return null;
        }
        var block = document.createElement("div");
        block.id = "eldaren_quoted";
        block.appendChild(range.extractContents());
        footer.parentNode.insertBefore(block, footer);
        return block;
    }

    function applyQuote() {
        if (quoted) {
            quoted.style.display = quoteOpen ? "" : "none";
        }
        byId("eldaren_hide_elided").style.display = quoted && quoteOpen ? "block" : "none";
        byId("eldaren_show_elided").style.display = quoted && !quoteOpen ? "block" : "none";
    }

    // The page shows the new state when the Java side, having stored it, calls quoteOpened().
    function toggleQuote(open) {
        return function (e) {
            e.preventDefault();
            quoteOpen = open;
            mail.onToggleQuoted(open);
        };
    }

    return {
        // Called by the footer once the page is parsed.
        start: function (imagesBlocked, opened) {
            mail.startRun();
            quoteOpen = opened;
            quoted = buildQuoted();
            byId("eldaren_hide_elided").onclick = toggleQuote(false);
            byId("eldaren_show_elided").onclick = toggleQuote(true);
            applyQuote();
            normalize(mail.getViewWidth());
            mail.onHideImages(imagesBlocked && blockedImages().length > 0);
            report(true);
        },

        redoNormalize: function (width) {
            normalize(width);
            report(false);
        },

        unblockImages: function () {
            var images = blockedImages();
            for (var i = 0; i < images.length; i++) {
                images[i].src = images[i].getAttribute("blocked-src");
                images[i].removeAttribute("blocked-src");
            }
            mail.onHideImages(false);
        },

        // cid is "cid:" + the attachment's content id; angle brackets on either side are ignored.
        updateInlineImageSrc: function (cid, src) {
            var wanted = cid.replace(/[<>]/g, "");
            var images = document.getElementsByTagName("img");
            for (var i = 0; i < images.length; i++) {
                var current = images[i].getAttribute("src");
                if (current && current.replace(/[<>]/g, "") === wanted) {
                    images[i].src = src;
                }
            }
        },

        quoteOpened: function () {
            applyQuote();
            report(false);
        },

        // The Java side had no ready report within its wait: send it with what is laid out now.
        onTimeout: function () {
            report(true);
        },

        interrupt: function () {
            interrupted = true;
            if (reportTimer !== null) {
                clearTimeout(reportTimer);
                reportTimer = null;
            }
            document.removeEventListener("load", onImageSettled, true);
            document.removeEventListener("error", onImageSettled, true);
        }
    };
})();
