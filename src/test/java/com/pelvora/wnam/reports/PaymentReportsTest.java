/*
 * Checks the models and rendered pages of PaymentReportController for one customer and one site.
 * Both are set up with two payments, 100.0 and -30.0, stored a minute before the request. The
 * customer balance and the site log sum must both equal 70.0. Every payment page shows the licence
 * message, and the model's pay flag is false.
 */
package com.pelvora.wnam.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.PaymentStat;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PaymentStatManager;
import com.pelvora.wnam.manager.SiteManager;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** PaymentReportController: a customer's payments and balance, the site payment log and its sum. */
class PaymentReportsTest extends AbstractReportTest {

    @Autowired
    private SiteManager siteManager;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private PaymentStatManager paymentStatManager;

    private Site site;
    private Customer customer;

    @BeforeEach
    void data() {
        site = new Site();
        site.setAddress("Pay site " + System.nanoTime());
        site = siteManager.create(site);
        customer = new Customer();
        // The last two octets come from two System.nanoTime() readings, so each test creates a new
        // customer MAC.
        customer.setMac("dd:00:00:00:" + String.format("%02x:%02x", (int) (System.nanoTime() % 256), (int) (System.nanoTime() / 7 % 256)));
        customer = customerManager.create(customer);
        pay(100.0);
        // A negative amount lowers the total: 100.0 - 30.0 = 70.0.
        pay(-30.0);
    }

    private void pay(double amount) {
        PaymentStat p = new PaymentStat();
        p.setCustomerId(customer.getId());
        p.setSiteId(site.getId());
        // nanoTime gives each payment row an order id of its own.
        p.setOrderId("order-" + System.nanoTime());
        p.setAmount(amount);
        // A minute in the past, inside the period of 24 the reports request.
        p.setTime(System.currentTimeMillis() - 60000L);
        paymentStatManager.create(p);
    }

    @Test
    void pagesRenderWithTheLicenceFlag() {
        String cookie = httpLogin("admin", "admin");
        for (String p : new String[] {"rep_customer_payments", "rep_payments", "rep_payments_log", "rep_tariffs", "rep_oper_payments"}) {
            assertThat(page(cookie, "/wnam/" + p).getBody()).as(p).contains("Платный доступ не разрешён лицензией");
        }
        // The customer page shows the balance 70.0, and the log page adds a total line with the
        // same sum.
        assertThat(renderPost("/wnam/rep_customer_payments", "period", "24", "customerId", customer.getId())).contains("70.0");
        assertThat(renderPost("/wnam/rep_payments_log", "period", "24", "site", site.getId())).contains("Итого: 70.0");
        assertThat(renderPost("/wnam/rep_payments", "period", "24", "site", site.getId())).contains("<table>");
    }

    @Test
    void customerBalanceIsTheSumOfThePeriodPayments() throws Exception {
        Map<String, Object> model = mvc.perform(post("/wnam/rep_customer_payments").session(login("admin", "admin"))
                .param("period", "24").param("customerId", customer.getId())).andReturn().getModelAndView().getModel();
        assertThat(((Customer) model.get("customer")).getBalance()).isEqualTo(70.0);
        // pay false is the flag behind the licence message on every page.
        assertThat(model).containsEntry("pay", false);

        model = mvc.perform(post("/wnam/rep_customer_payments").session(login("admin", "admin"))
                .param("period", "24").param("customerId", "no-such-customer")).andReturn().getModelAndView().getModel();
        assertThat(model).containsEntry("error", "Пользователь не найден").doesNotContainKey("data");
    }

    @Test
    void paymentsLogSumsTheSitePayments() throws Exception {
        Map<String, Object> model = mvc.perform(post("/wnam/rep_payments_log").session(login("admin", "admin"))
                .param("period", "24").param("site", site.getId())).andReturn().getModelAndView().getModel();
        assertThat(model).containsEntry("balance", 70.0);
    }
}
